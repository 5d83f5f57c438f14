/*
 * Request body carrying a profile identifier PI plus the inherited token.
 */
package com.raltatro.http.request;

public class DetailProfileRequest extends Request {
	protected String PI;

	/**
	 * @param PI
	 * 				- profile identificator
	 * */
	public DetailProfileRequest(String PI) {
		this.PI = PI;
	}	
}
