/*
 * Extends HttpStatus rather than Response, so it has no server status object; only
 * formatted_address is kept from each result.
 */
package com.raltatro.http.response;

import com.raltatro.http.HttpStatus;

import java.util.List;

/**
 * Answer of the reverse geocoding service, in its JSON shape.
 */
public class GeocodeResponse extends HttpStatus {

	public List<Result> results;

	public static class Result {
		public String formatted_address;
	}
}
