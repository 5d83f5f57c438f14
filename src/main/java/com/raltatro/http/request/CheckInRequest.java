package com.raltatro.http.request;

/**
 * LI is an int here, while DetailLocationRequest sends a double.
 */
public class CheckInRequest extends Request {

	public int LI; //= [LI]
	
	/**
	 * 
	 * @param LI - [LI]
	 */
	public CheckInRequest(int LI) {
		this.LI = LI;
	}
}
