/*
 * Codes are strings, so callers use "200".equals(code), which also returns false for a null code
 * instead of throwing.
 */
package com.raltatro.http.response;

import java.io.Serializable;

/**
 * The server's status: a numeric code sent as a string, and a message for the user.
 */
public class ServerStatus implements Serializable {

	private String code;
	private String message;

	public String getCode() {
		return code;
	}

	public String getMessage() {
		return message;
	}
}
