package com.raltatro.http;

/**
 * Holds a status as a plain int with no checks. The code list below is reference only, and any int
 * can be stored, including codes that are not listed.
 */
public class HttpStatus {
	//Standard server status codes
	public int httpStatus;
	//HTTP	100	Continue
	//HTTP	101	Switching Protocols
	//HTTP	200	OK
	//HTTP	201	Created
	//HTTP	202	Accepted
	//HTTP	203	Non-Authoritative Information
	//HTTP	204	No Content
	//HTTP	205	Reset Content
	//HTTP	206	Partial Content
	//HTTP	300	Multiple Choices
	//HTTP	301	Moved Permanently
	//HTTP	302	Found
	//HTTP	303	See Other
	//HTTP	304	Not Modified
	//HTTP	305	Use Proxy
	//HTTP	307	Temporary Redirect
	//HTTP	400	Bad Request
	//HTTP	401	Unauthorized
	//HTTP	402	Payment Required
	//HTTP	403	Forbidden
	//HTTP	404	Not Found
	//HTTP	405	Method Not Allowed
	//HTTP	406	Not Acceptable
	//HTTP	407	Proxy Authentication Required
	//HTTP	408	Request Timeout
	//HTTP	409	Conflict
	//HTTP	410	Gone
	//HTTP	411	Length Required
	//HTTP	412	Precondition Failed
	//HTTP	413	Request Entity Too Large
	//HTTP	414	Request-URI Too Long
	//HTTP	415	Unsupported Media Type
	//HTTP	416	Requested Range Not Satisfiable
	//HTTP	417	Expectation Failed
	//HTTP	500	Internal Server Error
	//HTTP	501	Not Implemented
	//HTTP	502	Bad Gateway
	//HTTP	503	Service Unavailable
	//HTTP	504	Gateway Timeout
	//HTTP	505	HTTP Version Not Supported
}
