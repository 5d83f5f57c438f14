/*
 * Request body carrying a PI value, set by constructor, plus token.
 */
package com.raltatro.http.request;

public class CheckInByProfileRequest extends Request {

	public String PI; //= [PI]
	
	/**
	 * 
	 * @param PI - [PI]
	 */
	public CheckInByProfileRequest(String PI) {
		this.PI = PI;
	}
}
