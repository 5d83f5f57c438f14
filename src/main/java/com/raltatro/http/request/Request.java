/*
 * Base request whose token, read from Preferences at construction, serializes as "T".
 */
package com.raltatro.http.request;

import com.raltatro.util.Preferences;
import com.google.gson.annotations.SerializedName;

public class Request {
	@SerializedName("T")
	protected String token = Preferences.getToken();
}
