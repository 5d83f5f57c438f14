/*
 * Request body carrying a double LI value plus inherited token.
 */
package com.raltatro.http.request;

public class DetailLocationRequest extends Request {
	protected double LI;

	public DetailLocationRequest(double LI) {
		this.LI = LI;
	}	
}
