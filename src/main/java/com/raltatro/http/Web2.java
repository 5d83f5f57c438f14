/*
 * Sends HTTP requests through one shared AndroidHttpClient and turns JSON replies into HttpStatus
 * subclasses with Gson. The single instance is built when the class loads; request picks GET or
 * POST from the params type, runs the call and either parses a 2xx body or returns an empty object
 * that carries only the status. getRequestParams builds the form pairs for an action, and
 * parseFromCache parses stored raw JSON the same way without the network. RequestTask and
 * ParseFromCacheTask run this work off the main thread and hand the result to a
 * RequestTaskCompleteListener.
 */
package com.raltatro.http;

import android.net.http.AndroidHttpClient;
import android.os.AsyncTask;

import com.raltatro.util.AppUtil;
import com.raltatro.util.L;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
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
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public final class Web2 {

	public static final String TABLE_USERS = "users";
	public static final String TABLE_CATEGORIES = "categories";
	public static final String TABLE_NODES = "nodes";
	public static final String TABLE_PROJECTS_TASKS = "projects_tasks";
	public static final String TABLE_PROJECTS = "projects";
	public static final String TABLE_NOTIFICATIONS_RECIPIENTS = "notifications_recipients";
	public static final String TABLE_NOTIFICATIONS_SETTING = "notifications_setting";
	public static final String TABLE_NOTIFICATIONS = "notifications";
	public static final String TABLE_INFERIORS = "inferiors";
	public static final String TABLE_PARTICIPANTS = "participants";
	public static final String TABLE_POSITIONS = "positions";
	public static final String TABLE_MILESTONES = "milestones";
	public static final String TABLE_TASKS = "tasks";

	public static final String ACTION_LOGIN = "agent_check_auth";
	public static final String ACTION_GET_TABLE = "get_table";
	public static final String ACTION_GET_NOTIFICATIONS = "agent_get_object_list_detailed";
	public static final String ACTION_GET_DETAILS = "agent_get_objects";

	public static final String ERROR_UNKNOWN_ACTION = "Unknown action";
	public static final String ERROR_AUTHORIZATION = "Authorization";
	public static final String ERROR_LICENSE = "License";
	public static final String ERROR_VERSION = "Version";

	public static final int STATUS_OK = 200;
	public static final int STATUS_NOT_FOUND = 404;

	/**
	 * The app's version name, sent as the "version" form value by getRequestParams.
	 */
	public static final String PROTOCOL_VERSION = AppUtil.getVersionName();

	private static final int MAX_TOTAL_CONNECTIONS = 20;
	/**
	 * Per-route limit equals the total, so a single host may use all 20 pooled connections.
	 */
	private static final int MAX_CONNECTIONS_PER_ROUTE = MAX_TOTAL_CONNECTIONS;

	private static final boolean IS_DEBUGGABLE = AppUtil.isDebuggable();

	/**
	 * Gson instance for parsing json
	 */
	private final Gson jsonMarshaller;
	/**
	 * HttpClient for sending http requests
	 */
	private final AndroidHttpClient httpClient;
	/* Web singleton instance */
	private static final Web2 instance = new Web2();

	/**
	 * Restrict ability of create Web objects only by itself
	 */
	private Web2() {
		jsonMarshaller = new GsonBuilder().create(); 
		httpClient = AndroidHttpClient.newInstance("Android", AppUtil.getContext());

		HttpParams httpParams = httpClient.getParams();

		ConnManagerParams.setMaxTotalConnections(httpParams, MAX_TOTAL_CONNECTIONS);
		ConnManagerParams.setMaxConnectionsPerRoute(httpParams, new ConnPerRouteBean(MAX_CONNECTIONS_PER_ROUTE));        
		HttpConnectionParams.setTcpNoDelay(httpParams, true);

		// The https scheme is unregistered first so that registering it again on port 443 with the
		// default SSL socket factory replaces the existing entry; any failure here is only logged
		// and the client keeps its previous setup.
		try {
			ClientConnectionManager mgr = httpClient.getConnectionManager();
			SchemeRegistry schemeRegistry = mgr.getSchemeRegistry();
			SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();
			schemeRegistry.unregister("https");
			schemeRegistry.register(new Scheme("https", sf, 443));
		}
		catch (Exception e) {            
			L.e(e);
		}
	}

	/**
	 * @return a single instance of Web class
	 */
	public static Web2 getInstance() {        
		return instance;
	}

	/**
	 * Send http request
	 * 
	 * @param action
	 * 			request url
	 * @param params
	 * 			request parameters
	 * @param clazz
	 * 			class for parsing
	 * @return instance of class T with parsed response or null if fail occurred
	 */
	public synchronized <T extends HttpStatus> T request(String action,  Object params, Class<T> clazz) {        
		// Returns null when anything throws, including execute, parsing or newInstance, because
		// the catch below swallows it. The method is synchronized on the singleton, so only one
		// request runs at a time even with a pool of 20 connections.
		T result = null;
		String requestClass = "";
		String responseClass = "";
		// Class names are looked up only for debug logging; with no params the response class name
		// labels the request.
		if (IS_DEBUGGABLE) {            
			responseClass = clazz.getSimpleName();
			if (params != null) {                
				requestClass = params.getClass().getSimpleName();
			}
			else {
				requestClass = responseClass;
			}
		}
		// Only spaces are escaped; other characters in the URL go through unchanged.
		action = action.replaceAll(" ", "%20");
		HttpUriRequest request;
		// A null params means a GET with no body; any non-null params means a POST, which the
		// casts to HttpPost below rely on.
		if (params == null) {
			request = new HttpGet(action);
		} 
		else {
			request = new HttpPost(action);
		}


		try {
			if (params != null) {
				// A String is sent as is, already form-encoded, e.g. "a=1&b=2".
				if (params instanceof String) {
					StringEntity entity = new StringEntity((String) params, HTTP.UTF_8);
					request.setHeader(HTTP.CONTENT_TYPE, "application/x-www-form-urlencoded; charset=utf-8");                    
					((HttpPost) request).setEntity(entity);
					
					if (IS_DEBUGGABLE) {
						L.d("%s request url -> %s", requestClass, action);
						L.v("%s (%s) request StringEntity data -> %s", requestClass, action,
								params);
					}
				} else if (params instanceof List) {
					// A List is assumed to hold NameValuePair items, as built by getRequestParams,
					// and is URL-encoded as form fields.
					UrlEncodedFormEntity entity = new UrlEncodedFormEntity((List<NameValuePair>) params,
							HTTP.UTF_8);
					request.setHeader(HTTP.CONTENT_TYPE, "application/x-www-form-urlencoded; charset=utf-8");
					((HttpPost) request).setEntity(entity);
					if (IS_DEBUGGABLE) {
						L.d("%s request url -> %s", requestClass, action);
						L.v("%s (%s) request UrlEncodedFormEntity data -> ", requestClass, action);
						StringBuilder parametrs = new StringBuilder();
						for (NameValuePair pair : (List<NameValuePair>) params) {
							// the password is never written to the log
							String value = "xpassword".equals(pair.getName()) ? "***" : pair.getValue();
							parametrs.append(pair.getName())
									.append("=")
									.append(value)
									.append("&");
						}
						
						// Drops the trailing "&" left by the loop, e.g. "login=u&xpassword=***&"
						// becomes "login=u&xpassword=***".
						L.v(parametrs.substring(0, parametrs.length() - 1));
					}
				} else {
					// Any other object is serialized to JSON by Gson and sent in a JsonEntity.
					String data = jsonMarshaller.toJson(params);
					if (IS_DEBUGGABLE) {
						L.d("%s request url -> %s", requestClass, action);
						L.v("%s (%s) request data -> %s", requestClass, action, data);
					}
					((HttpPost)request).setEntity(new JsonEntity(data));
				}
			}

			HttpResponse response = httpClient.execute(request);
			
			int httpStatus = response.getStatusLine().getStatusCode();
			
			if (IS_DEBUGGABLE) {
				L.d("%s (%s) httpStatus -> %s",
						requestClass, action, httpStatus );
			}
			
			// Integer division maps 200–209 to 20, so only those codes count as success; 404 gives
			// 40 and 210 gives 21, and both get a new empty instance (clazz needs a no-arg
			// constructor) holding just the status.
			if(httpStatus/10 != 20){
				result = clazz.newInstance();
				result.httpStatus = httpStatus;
			}else{
				String jsonResponse = EntityUtils.toString(response.getEntity(), "utf-8");
				
				// A bare array reply such as [1,2] becomes {"list" : [1,2]}, so clazz must expose
				// a field named list to receive it. This note is logged even in release builds.
				if (jsonResponse.startsWith("[")) {
					jsonResponse = "{\"list\" : " + jsonResponse + "}";
					
					L.d("root element is nameless JsonArray, was wrapped in JsonObject");
				}
				
				if (IS_DEBUGGABLE) {
					L.v("%s (%s) response data -> %s",
							responseClass, action,jsonResponse);
				}
				result = jsonMarshaller.fromJson(jsonResponse, clazz);
				result.httpStatus = httpStatus;
			}
			
			// Consuming the entity releases the connection back to the pool, which matters on the
			// error path, where the body was never read.
			if (response.getEntity() != null) {
				response.getEntity().consumeContent();
			}
		}
		catch (Exception e) {
			L.w(e);
		}

		return result;
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		if (httpClient != null) {
			httpClient.close();
		}
	}
	
	/**
	 * Builds form fields for an action call: login, xpassword, action and version always, in that
	 * order, then objectid and objects when given. The result is meant for request, which hides
	 * xpassword in its debug log.
	 */
	public synchronized List<NameValuePair> getRequestParams(String login, String password, String action, String project, Object data) {
		List<NameValuePair> result = new ArrayList<NameValuePair>();

		result.add(new BasicNameValuePair("login", login));
		result.add(new BasicNameValuePair("xpassword", password));
		result.add(new BasicNameValuePair("action", action));
		result.add(new BasicNameValuePair("version", PROTOCOL_VERSION));

		// objectid is added only when the project string is non-empty by AppUtil.isEmpty.
		if (!AppUtil.isEmpty(project)) {
			result.add(new BasicNameValuePair("objectid", project));
		}

		if (data != null) {
			String string = jsonMarshaller.toJson(data);
			// Reverses the list wrapping: {"list":[{"a":1}]} loses its last "}" and the {"list":
			// prefix, leaving [{"a":1}] as the objects value.
			if (string.startsWith("{\"list\":")) {
				string = string.substring(0, string.length() - 1).replace("{\"list\":", "");
			}

			result.add(new BasicNameValuePair("objects", string));
		}

		return result;
	}
	
	public synchronized <T> T parseFromCache(String rawResponse, Class<T> clazz){
		// Same array wrapping as request, but with no HTTP status; returns null for an empty input
		// or when Gson fails.
		if (IS_DEBUGGABLE) {
			L.v("%s response data -> %s",
					clazz.getSimpleName(), rawResponse);
		}
		
		T result = null;
		
		if(AppUtil.isEmpty(rawResponse)){
			L.w("rawResponse is empty");
		}else{			
			try {
				if (rawResponse.startsWith("[")) {
					rawResponse = "{\"list\" : " + rawResponse + "}";
					L.d("root element is nameless JsonArray, was wrapped in JsonObject");
				}
				result = jsonMarshaller.fromJson(rawResponse, clazz);
			} catch (Exception e) {
				L.e(e);
			}
		}
		
		return result;
	}
	
	public int getHttpStatus(HttpStatus response){
		// Returns 0 for a null response, which is what request returns after any exception, so 0
		// separates a local failure from a real server status.
		int httpStatus = 0;
		
		if(response != null){
			httpStatus = response.httpStatus;
		}else{
			L.e("response == null");
		}
		L.d("httpStatus = " + httpStatus);
		
		return httpStatus;
	}
	
	/**
	 * Parses cached JSON on a background thread and delivers the result to the listener on the
	 * main thread.
	 */
	public static class ParseFromCacheTask<R> extends AsyncTask<String, Void, R> {
		private String rawResponse;
		private RequestTaskCompleteListener<R> listener;
		private Class<R> clazz;
		
		public ParseFromCacheTask(String rawResponse, Class<R> clazz, RequestTaskCompleteListener<R> listener) {
			super();
			this.rawResponse = rawResponse;
			this.listener = listener;
			this.clazz = clazz;
		}

		@Override
		protected R doInBackground(String... params) {
			// Reads fields set in the constructor; execute arguments are ignored.
			return Web.getInstance().parseFromCache(rawResponse, clazz);
		}
		
		@Override
		protected void onPostExecute(R result) {
			// Called only when the task was not cancelled; onCancelled reports cancellation
			// instead.
			listener.onTaskComplete(result);
		}
		
		@Override
		protected void onCancelled() {
			listener.onTaskCancelled();
		}
	}
	
	/**
	 * Runs request on a background thread with the constructor's URL and params; the result,
	 * possibly null, goes to the listener on the main thread.
	 */
	public static class RequestTask<R extends HttpStatus> extends AsyncTask<String, Void, R> {
		private String url;
		private RequestTaskCompleteListener<R> listener;
		private Class<R> clazz;
		private Object params;
		
		
		public RequestTask(String url,  Object params, Class<R> clazz, RequestTaskCompleteListener<R> listener) {
			super();
			this.url = url;
			this.params = params;
			this.listener = listener;
			this.clazz = clazz;
		}

		@Override
		protected R doInBackground(String... params) {
			// this.params is needed because the varargs parameter hides the field.
			return Web2.getInstance().request(url, this.params, clazz);
		}
		
		@Override
		protected void onPostExecute(R result) {
			listener.onTaskComplete(result);
		}
		
		@Override
		protected void onCancelled() {
			listener.onTaskCancelled();
		}
	}
	
	/**
	 * Callback pair: exactly one of the two methods is called per task run, depending on
	 * cancellation.
	 */
	public static interface RequestTaskCompleteListener<R>{
		public void onTaskComplete(R result);
		public void onTaskCancelled();
	}
}
