package com.raltatro.http.request;

/**
 * Serialized with the inherited lon, lat and T, plus the keys title and address.
 */
public class NewLocationRequest extends LocationRequest {
	
	public double title; 	//= location title
	public double address; 	//= location address
	
	/**
	 * @param lon
	 * @param lat
	 * @param title - location title
	 * @param address - location address
	 */
	public NewLocationRequest(double lon, double lat, double title, double address) {
		super(lon, lat);
		this.title = title;
		this.address = address;
	}
}
