package com.raltatro.http.response;

import com.raltatro.http.request.Profile;

import java.util.List;

/**
 * A page of profiles and the number of profiles the search matches in all. The black list comes in
 * the same shape.
 */
public class SearchProfilesResponse extends Response {

	private List<Profile> profiles;
	/**
	 * The total across all pages, so comparing it with the offset plus the page size shows whether
	 * another page remains.
	 */
	private int count;

	public List<Profile> getListProfiles() {
		return profiles;
	}

	public int getCountOfProfiles() {
		return count;
	}
}
