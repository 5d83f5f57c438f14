/*
 * One int, LI, read from the key of the same name next to the status.
 */
package com.raltatro.http.response;

/**
 * Answer to creating a place; the server checks the creator in there.
 */
public class CheckInAddLocationResponse extends Response {

	public int LI;
}
