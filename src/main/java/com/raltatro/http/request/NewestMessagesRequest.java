package com.raltatro.http.request;

/**
 * Gson sends the field under the key MI, plus inherited T.
 */
public class NewestMessagesRequest extends Request {

	protected int MI;
	
	/**
	 * @param MI - message identificator
	 */
	public NewestMessagesRequest(int MI) {
		this.MI = MI;
	}	
}
