/*
 * Follows the external service's JSON, with coordinates under geometry.location as lat and lng.
 * distanceInMeters is the only private field and has a setter, so callers fill it after parsing.
 */
package com.raltatro.http.response;

import com.raltatro.http.HttpStatus;

import java.io.Serializable;
import java.util.List;

/**
 * Answer of the nearby places search, in the places service's JSON shape.
 */
public class RecomendedLocationsResponse extends HttpStatus {

	public List<RecomendedLocation> results;

	public static class RecomendedLocation implements Serializable {
		public String name;
		public String vicinity;
		public Geometry geometry;
		private double distanceInMeters;

		public double getDistanceInMeters() {
			return distanceInMeters;
		}

		public void setDistanceInMeters(double distanceInMeters) {
			this.distanceInMeters = distanceInMeters;
		}
	}

	public static class Geometry implements Serializable {
		public Location location;
	}

	public static class Location implements Serializable {
		public double lat;
		/**
		 * Named lng, not lon as in this app's own answers.
		 */
		public double lng;
	}
}
