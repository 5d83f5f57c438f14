/*
 * Request body with a PI value alongside the inherited token.
 */
package com.raltatro.http.request;

public class BlackListID extends Request {
	
	public String PI; //= [PI]
	
}
