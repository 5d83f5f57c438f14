/*
 * Each entry is an object with a single PI field; the getter returns the parsed list, which is
 * null when the key is absent.
 */
package com.raltatro.http.response;

import java.util.List;

/**
 * The profile ids of my favourites.
 */
public class FavouriteListResponse extends Response {

	private List<FavouriteProfile> favourites;

	public List<FavouriteProfile> getFavouritePIList() {
		return favourites;
	}

	public static class FavouriteProfile {
		public String PI;
	}
}
