/*
 * Message request body: Gson writes profileId under the key "PI" and text under its own name, next
 * to the inherited token.
 */
package com.raltatro.http.request;

import com.google.gson.annotations.SerializedName;

public class SendMessageRequest extends Request {
	@SerializedName("PI")
	private String profileId;
	private String text;

	/**
	 * @param profileId
	 * 				- [PI]
	 * @param text 
	 * 				- message text
	 */
	public SendMessageRequest(String profileId, String text) {
		this.profileId = profileId;
		this.text = text;
	}
}
