/*
 * Named integer status codes, kept as public constants for comparison.
 */
package com.raltatro.http;

public class ServerHttpCode {
	public static final int ERROR = 102;
	public static final int INTERNAL_SERVER_ERROR = 500;

	public static final int ERROR_ACCESS_FORBIDDEN = 203;
}
