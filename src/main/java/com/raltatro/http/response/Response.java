/*
 * httpStatus comes from HttpStatus, with its getter and setter here, and status is filled from the
 * status key. The listeners in this app check getServerStatus for null before reading its code,
 * because a missing key leaves it null.
 */
package com.raltatro.http.response;

import com.raltatro.http.HttpStatus;

import java.io.Serializable;

/**
 * Base of every answer of the app's server: the HTTP status of the exchange and the server's own
 * status object ("status": {"code": "200", "message": "..."}).
 */
public class Response extends HttpStatus implements Serializable {

	private ServerStatus status;

	public ServerStatus getServerStatus() {
		return status;
	}

	public int getHttpStatus() {
		return httpStatus;
	}

	public void setHttpStatus(int httpStatus) {
		this.httpStatus = httpStatus;
	}
}
