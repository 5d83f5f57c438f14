package com.raltatro.http.response.listeners;

import com.raltatro.http.Web2;
import com.raltatro.http.response.Response;

/**
 * Receives the parsed answer of an ApiManager request on the UI thread; the result may be null.
 */
public interface ResponseListener extends Web2.RequestTaskCompleteListener<Response> {
}
