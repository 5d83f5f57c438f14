package com.raltatro.http.request;

/**
 * Gson sends the field under the key PI, plus inherited T.
 */
public class OtherUserRequest extends Request {

	protected String PI;

	/**
	 * @param PI - profile identificator
	 */
	public OtherUserRequest(String PI) {
		this.PI = PI;
	}
}
