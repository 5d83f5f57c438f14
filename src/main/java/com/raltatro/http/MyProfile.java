/*
 * Holds a profile that Gson fills from a JSON reply, on top of the fields of Response. There are
 * no setters, so Gson sets the fields by reflection and the getters return them unchanged.
 */
package com.raltatro.http;

import com.raltatro.http.response.Response;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class MyProfile extends Response {

	/**
	 * The JSON keys PI, username and lastactivity map to fields with other names through
	 * SerializedName. Every other field must match its JSON key exactly, or it stays null or zero.
	 */
	@SerializedName("PI")
	private String profileID;

	@SerializedName("username")
	private String userName;

	private String email;

	private String birthday;

	private String location;

	private String city;

	private String looking;

	private String about;

	private int ethnicity;

	private int distanse;

	@SerializedName("lastactivity")
	private String lastVisit;

	private List<String> pictures;

	private String imageIconPath;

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

	public String getLocation() {
		return location;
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

	public int getDistanse() {
		return distanse;
	}

	public String getLastVisit() {
		return lastVisit;
	}

	public List<String> getPictures() {
		return pictures;
	}

	public String getImageIconPath() {
		return imageIconPath;
	}
}
