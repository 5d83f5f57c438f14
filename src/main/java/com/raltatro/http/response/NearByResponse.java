/*
 * Location is Serializable on its own, so a single place can go into an Intent or Bundle. Here
 * inside lists profile ids, whereas CheckInByProfileResponse gives a count.
 */
package com.raltatro.http.response;

import java.io.Serializable;
import java.util.List;

/**
 * Places near the given point, nearest first; distance is in meters.
 */
public class NearByResponse extends Response {

	public List<Location> locations;

	public static class Location implements Serializable {
		public int LI;
		public String title;
		public String address;
		public double lat;
		public double lon;
		public double distance;
		/** Profile ids of the people checked in there. */
		public List<String> inside;
	}
}
