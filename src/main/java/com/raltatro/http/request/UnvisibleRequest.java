package com.raltatro.http.request;

/**
 * The constructor argument state is sent under the JSON key hidden.
 */
public class UnvisibleRequest extends Request {

	protected int hidden;

	/**
	 * @param state
	 * 				- value of the hidden flag
	 * */
	public UnvisibleRequest(int state) {
		this.hidden = state;
	}	
}
