/*
 * Sends requests through one shared AndroidHttpClient and turns JSON replies into Response
 * subclasses. request builds a POST from a String, from a name-value List or from any other object
 * serialized by Gson, or else a GET with query parameters. It parses the reply body for statuses
 * 200 to 209 and stores the status on the result. A top-level JSON array is wrapped as the list
 * member of an object, both here and in parseFromCache. Failures are logged and return null.
 */
package com.raltatro.http;

import android.app.Activity;
import android.net.Uri;
import android.net.http.AndroidHttpClient;

import com.raltatro.R;
import com.raltatro.http.response.Response;
import com.raltatro.util.AppUtil;
import com.raltatro.util.L;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.ParseException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public final class Web {
	public static final int DEVICE_TYPE = AppUtil.getIntegerRes(R.integer.device_type);
	private static final boolean IS_DEBUGGABLE = AppUtil.isDebuggable();
	private static final int MAX_TOTAL_CONNECTIONS = 20;
	private static final int MAX_CONNECTIONS_PER_ROUTE = 20;
	
	/**
	 * Created eagerly at class initialization, so the constructor reads the context and resources
	 * the first time Web is used.
	 */
	private static final Web instance = new Web();
	private final Gson jsonMarshaller; 		
	private final AndroidHttpClient httpClient;
	
	private Web() {
		jsonMarshaller = new GsonBuilder().create();
		httpClient = AndroidHttpClient.newInstance("Android", AppUtil.getContext()); //Android is userAgent
		final HttpParams httpParams = httpClient.getParams(); 
		// Up to 20 pooled connections in total and 20 per route, so a single host can use the
		// whole pool.
		ConnManagerParams.setMaxTotalConnections(httpParams, MAX_TOTAL_CONNECTIONS);
		ConnManagerParams.setMaxConnectionsPerRoute(httpParams, new ConnPerRouteBean(MAX_CONNECTIONS_PER_ROUTE));
		HttpConnectionParams.setTcpNoDelay(httpParams, true);
		
		final ClientConnectionManager conManager;		
		final SchemeRegistry schemeRegistry; 
		final SSLSocketFactory sf; 
		try  
		{ 
			conManager = httpClient.getConnectionManager();
			schemeRegistry = conManager.getSchemeRegistry();
			sf = SSLSocketFactory.getSocketFactory();
			sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
			// The existing https entry is removed before the factory with the browser-compatible
			// hostname verifier is registered on port 443. If any step throws, the error is only
			// logged, and the client keeps whatever scheme state those steps left.
			schemeRegistry.unregister("https");
			schemeRegistry.register(new Scheme("https", sf, 443));
		}
		catch(Exception e) { 
			L.e(e);
		}
	}
	
	public static Web getInstance() {
		return instance;
	}		
	
	/**
	 * Replaces spaces in the url with %20 and posts the request as Gson JSON, then hands off to
	 * getResponse. If the entity cannot be built, the POST is sent without a body.
	 */
	public <T extends Response> T createJsonRequest(String url, Object request, Class<T> cls) {
		url = url.replaceAll(" ", "%20");
		HttpPost httpRequest = new HttpPost(url);
		String json = jsonMarshaller.toJson(request);
		L.d("request url -> %s", url);
		L.v(json);
		
		try {
			httpRequest.setEntity(new JsonEntity(json));
		} catch (UnsupportedEncodingException e) {
			L.e(e);
		}
		
		return getResponse(httpRequest, cls);
	}	

	/**
	 * Parses the body only for statuses 200 to 209, because status / 10 uses integer division: 204
	 * gives 20 and passes, while 210 gives 21 and does not. Any other status drains the body and
	 * returns a blank instance of cls that carries the status. Any exception leaves result null.
	 */
	private <T extends Response> T getResponse(HttpUriRequest httpRequest, Class<T> cls) {
		T result = null;
		
		try {
			final HttpResponse httpResponse = httpClient.execute(httpRequest);
			final int status = httpResponse.getStatusLine().getStatusCode();
			
			L.d("http status -> %s", status);
			
			if(status / 10 == 20)
				result = getJsonEntity(httpResponse, cls);
			else {
				if(httpResponse.getEntity() != null)
					httpResponse.getEntity().consumeContent();
				result = cls.newInstance();
			}

			result.setHttpStatus(status);
		} catch (Exception e) {
			L.e(e);
		}
	
		return result;
	}
	
	/**
	 * If reading the body fails, data stays null and startsWith throws, which the catch in
	 * getResponse turns into a null result. A body of [1,2] becomes {"list" : [1,2]}, so the
	 * target class can receive it in a member named list.
	 */
	private <T> T getJsonEntity(HttpResponse httpResponse, Class<T> cls) {
		String data = null;
		
		try {
			data = EntityUtils.toString(httpResponse.getEntity(), "utf-8");
		} catch (ParseException e) {
			L.e(e);
		} catch (IOException e) {
			L.e(e);
		}
		
		if(data.startsWith("[")) {
			data = "{\"list\" : " + data + "}";
		}

		if(IS_DEBUGGABLE) {
			L.v("data -> %s", data);
		}
				
		return jsonMarshaller.fromJson(data, cls);
	}
	
	/**
	 * Synchronized on the singleton, so only one request runs at a time and other callers wait. A
	 * non-null json always makes a POST and params is ignored; otherwise params become the query
	 * string of a GET.
	 */
	public synchronized <T extends Response> T request(String url, List<NameValuePair> params, Object json, Class<T> responseType) {
		String sRequest = "";
		String sResponse = "";
		
		if(IS_DEBUGGABLE) {
			sResponse = responseType.getSimpleName();
			if(json != null)
				sRequest = json.getClass().getSimpleName();
			else 
				sRequest = sResponse;
		}
		
		url = url.replaceAll(" ", "%20"); //encode blanks

		T response = null;		
		
		try {
			HttpUriRequest httpRequest;
			
			if(json != null) {
				httpRequest = new HttpPost(url);
				if(json instanceof String) {
					StringEntity entity = new StringEntity((String)json, "UTF-8"); 
					httpRequest.setHeader("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
					((HttpPost)httpRequest).setEntity(entity);
					if(IS_DEBUGGABLE) {
						L.d("%s request url -> %s", sRequest, url);
						L.v("%s (%s) POST request StringEntity data -> %s",sRequest, url, json);
					}
				}
				else if (json instanceof List<?>) {
					// Elements that are not NameValuePair throw ClassCastException while the
					// entity is built, which ends in a null result.
					UrlEncodedFormEntity entity = new UrlEncodedFormEntity((List<NameValuePair>)json, "UTF-8");
					httpRequest.setHeader("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
					((HttpPost)httpRequest).setEntity(entity);
					if(IS_DEBUGGABLE) {
						L.d("%s request url -> %s", sRequest, url);
						L.v("%s (%s) POST request UrlEncodedFormEntity data -> ", sRequest, url);
						StringBuilder sb = new StringBuilder();
						
						for(NameValuePair p : (List<NameValuePair>)json) {
							sb.append(p.getName()).append("=").append(p.getValue()).append("&");							
						}
						
						if(sb.length() > 0)
							L.v(sb.substring(0, sb.length() - 1)); //last '&' remove
					}
				}
				else {
					// Any other object is serialized by Gson and sent through JsonEntity with its
					// fixed headers.
					String sjson = jsonMarshaller.toJson(json);
					
					if(IS_DEBUGGABLE) {
						L.d("%s request url -> %s", sRequest, url);
						L.v("%s (%s) POST request data -> %s",sRequest, url, sjson);
					}
					
					((HttpPost)httpRequest).setEntity(new JsonEntity(sjson));
				}
			}
			else {
				if(params != null && !params.isEmpty()) {
					Uri.Builder b = new Uri.Builder();
					// The url is set as an already-encoded path, so it is not escaped again, while
					// appendQueryParameter encodes each name and value: path P with a=1 and b=x y
					// gives P?a=1&b=x%20y.
					b.encodedPath(url);

					for(NameValuePair p : params)
						b.appendQueryParameter(p.getName(), p.getValue());
						
					url = b.build().toString();
				}

				if(IS_DEBUGGABLE) {
					L.d("%s request url -> %s", sRequest, url);
					L.v("%s (%s) GET request params -> ", sRequest, url);
					
					if(params != null) {
						StringBuilder sb = new StringBuilder();
						
						for(NameValuePair p : params) {
							sb.append(p.getName()).append("=").append(p.getValue()).append("&");							
						}
						
						if(sb.length() > 0)
							L.v(sb.substring(0, sb.length() - 1)); //last '&' remove
					}
				}
				
				
				httpRequest = new HttpGet(url);
			}
			
			final HttpResponse httpResponse = httpClient.execute(httpRequest);
			final int httpStatus = httpResponse.getStatusLine().getStatusCode();

			if(IS_DEBUGGABLE) {
				L.d("%s (%s) httpStatus -> %s", sRequest, url, httpStatus);
			}
			
			// Uses the same 200 to 209 window as getResponse. An empty body makes Gson return
			// null, so setHttpStatus then throws and the catch returns null.
			if(httpStatus / 10 == 20) {
				String data = EntityUtils.toString(httpResponse.getEntity(), "utf-8");
				
				if(data.startsWith("[")) {
					data = "{\"list\" : " + data + "}";
					L.d("root element is nameless JsonArray, was wrapped in JsonObject");
				}

				if(IS_DEBUGGABLE) {
					L.v("%s (%s) response data -> %s", sResponse, url, data);
				}
				
				response = jsonMarshaller.fromJson(data, responseType);
			}
			else {
				response = responseType.newInstance();
			}
			
			response.setHttpStatus(httpStatus);
			
			// Consuming the entity releases the pooled connection in both branches. This step is
			// skipped when an earlier step throws.
			if(httpResponse.getEntity() != null)
				httpResponse.getEntity().consumeContent();
		} catch (Exception e) {
			L.w(e);
		}
		
		return response;
	}	
	
	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		if(httpClient != null)
			httpClient.close();
	}
	
	/**
	 * Applies the same array wrapping to a stored reply. An empty string or a parse error returns
	 * null without throwing.
	 */
	public synchronized <T> T parseFromCache(String rawResponse, Class<T> responseType) {
		T result;
		
		if(IS_DEBUGGABLE) {
			L.v("%s response data -> %s", responseType.getSimpleName(), rawResponse);
		}
		
		if(AppUtil.isEmpty(rawResponse)) {
			L.w("rawResponse is empty");
			result = null;
		}
		else {
			try {
				if(rawResponse.startsWith("[")) {
					rawResponse = "{\"list\" : " + rawResponse + "}";
					L.d("root element is nameless JsonArray, was wrapped in JsonObject");
				}
				
				result = jsonMarshaller.fromJson(rawResponse, responseType);
			} catch (Exception e) {
				L.e(e);
				result = null;
			}
		}
		
		return result;
	}
	
	/**
	 * Returns 0 for a null response, which is what a failed request produces.
	 */
	public int getHttpStatus(Response response) {
		int httpStatus = 0;
		if (response != null)
		{
			httpStatus = response.getHttpStatus();
		}
		else
			L.e("response == null");
		
			
		L.d("httpStatus = " + httpStatus);
		return httpStatus;
	}
	
	/**
	 * Shows only the generic error_server toast, never the error text, and only when the error is
	 * non-empty and the activity non-null.
	 */
	public void errorHandler(Activity a, String error) {
		L.i("result.error = " + error);
		if (AppUtil.isEmpty(error) || a == null)
			L.w("error is empty || activity == null");
		else {
			AppUtil.showLongToast(R.string.error_server);			
		}
	}
}
