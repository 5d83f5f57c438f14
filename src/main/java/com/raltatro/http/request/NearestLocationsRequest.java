package com.raltatro.http.request;

/**
 * Serialized with the inherited lon, lat and T alongside offset and rows.
 */
public class NearestLocationsRequest extends LocationRequest {
	
	public int offset;
	public int rows;
	
	/**
	 * @param lon
	 * @param lat
	 * @param offset - [offset]
	 * @param rows - [rows]
	 */
	public NearestLocationsRequest(double lon, double lat, int offset, int rows) {
		super(lon, lat);
		this.offset = offset;
		this.rows = rows;
	}
}
