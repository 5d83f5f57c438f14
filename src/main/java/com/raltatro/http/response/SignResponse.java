/*
 * Only a token field beside the status, and null when the answer has no token key.
 */
package com.raltatro.http.response;

/**
 * Answer to sign-up and log-in: the session token sent back as T with every later request.
 */
public class SignResponse extends Response {

	private String token;

	public String getToken() {
		return token;
	}
}
