/*
 * Adds two public text fields to LocationRequest; the constructor hands the coordinates to the
 * superclass before setting them.
 */
package com.raltatro.http.request;

/**
 * Serialized with the inherited lon, lat and T, plus the keys title and address.
 */
public class CheckInAddLocationRequest extends LocationRequest {
	
	public String title; 	//= location title
	public String address; 	//= location address
	
	/**
	 * @param lon
	 * @param lat
	 * @param title - location title
	 * @param address - location address
	 */
	public CheckInAddLocationRequest(double lon, double lat, String title, String address) {
		super(lon, lat);
		this.title = title;
		this.address = address;
	}
}
