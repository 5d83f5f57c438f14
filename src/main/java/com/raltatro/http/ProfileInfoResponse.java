/*
 * Holds a profile that Gson parses from a JSON reply, on top of Response. The getters return the
 * parsed values, and any key missing from the JSON leaves its field null or zero.
 */
package com.raltatro.http;

import com.raltatro.http.response.Response;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ProfileInfoResponse extends Response {

	@SerializedName("PI")
	private String profileID;

	@SerializedName("username")
	private String userName;

	private String email;

	private String birthday;

	private String country;

	private String city;

	private String looking;

	private String about;

	private int ethnicity;

	/**
	 * Parsed as a double, so a fractional distance sent by the server keeps its decimals.
	 */
	private double distance;

	@SerializedName("lastactivity")
	private String lastVisit;

	private List<String> pictures;

	private int hidden;

	public String getProfileID() {
		return profileID;
	}

	public String getUserName() {
		return userName;
	}

	public String getEmail() {
		return email;
	}

	public String getBirthday() {
		return birthday;
	}

	/**
	 * Returns the country field, which is filled from the JSON key country.
	 */
	public String getLocation() {
		return country;
	}

	public String getCity() {
		return city;
	}

	public String getLooking() {
		return looking;
	}

	public String getAbout() {
		return about;
	}

	public int getEthnicity() {
		return ethnicity;
	}

	public double getDistance() {
		return distance;
	}

	public String getLastVisit() {
		return lastVisit;
	}

	public List<String> getPictures() {
		return pictures;
	}

	public int getHidden() {
		return hidden;
	}
}
