/*
 * Wraps a JSON string as a UTF-8 request body and always reports the same fixed Content-Type and
 * Content-Encoding headers, overriding those of the parent entity.
 */
package com.raltatro.http;

import java.io.UnsupportedEncodingException;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;

public class JsonEntity extends StringEntity {
	public JsonEntity(String jsonData) throws UnsupportedEncodingException {
		super(jsonData, "utf-8");
	}

	@Override
	public Header getContentType() {
		return new BasicHeader("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
	}
	@Override
	public Header getContentEncoding() {
		return new BasicHeader("Content-Encoding", "UTF-8");
	}
}
