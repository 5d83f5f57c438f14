/*
 * Request body with lon and lat coordinates, plus inherited token; subclasses add paging.
 */
package com.raltatro.http.request;

public class LocationRequest extends Request {
	
	protected double lon;
	protected double lat;
	
	public LocationRequest(double lon, double lat) {
		this.lon = lon;
		this.lat = lat;
	}
}
