/*
 * A data holder that Gson reads and writes, with four fields renamed to the server's keys. The
 * same class serves as a request, with only the id set as MessagesActivity does, and as a list
 * entry whose count and favourite flag the screens change in place.
 */
package com.raltatro.http.request;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * Another user's profile as the server lists it. As a request it names that profile by PI. The
 * favourite flag and the unread message count are kept on the device with the contacts.
 */
public class Profile extends Request {

	/**
	 * Matched by MessagesActivity against message sender and receiver ids, and against the ids in
	 * the watched-chat store.
	 */
	@SerializedName("PI")
	private String profileID;

	@SerializedName("username")
	private String userName;

	private String email;

	private String birthday;

	/**
	 * An int, so a missing ethnicity reads as 0.
	 */
	private int ethnicity;

	/**
	 * The server's country key is stored here as location.
	 */
	@SerializedName("country")
	private String location;

	private String city;

	private String looking;

	private String about;

	private double distance;

	@SerializedName("lastactivity")
	private String lastVisit;

	/**
	 * Kept as an ArrayList; setPictures fills it with a copy.
	 */
	private ArrayList<String> pictures;

	private boolean favorite;

	private int countMessages;

	public String getProfileID() {
		return profileID;
	}

	public void setProfileID(String profileID) {
		this.profileID = profileID;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getBirthday() {
		return birthday;
	}

	public void setBirthday(String birthday) {
		this.birthday = birthday;
	}

	public int getEthnicity() {
		return ethnicity;
	}

	public void setEthnicity(int ethnicity) {
		this.ethnicity = ethnicity;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getLooking() {
		return looking;
	}

	public void setLooking(String looking) {
		this.looking = looking;
	}

	public String getAbout() {
		return about;
	}

	public void setAbout(String about) {
		this.about = about;
	}

	public double getDistance() {
		return distance;
	}

	public void setDistance(double distance) {
		this.distance = distance;
	}

	public String getLastVisit() {
		return lastVisit;
	}

	public void setLastVisit(String lastVisit) {
		this.lastVisit = lastVisit;
	}

	public List<String> getPictures() {
		return pictures;
	}

	public void setPictures(List<String> pictures) {
		// Copies the caller's list, so later changes to that list don't reach this profile; null
		// stays null.
		this.pictures = pictures == null ? null : new ArrayList<String>(pictures);
	}

	public boolean isFavorite() {
		return favorite;
	}

	public void setStateFavorite(boolean favorite) {
		this.favorite = favorite;
	}

	public int getCountMessages() {
		return countMessages;
	}

	/**
	 * MessagesActivity sets this to the running total of received messages, or to 0 for watched
	 * chats.
	 */
	public void setCountMessages(int countMessages) {
		this.countMessages = countMessages;
	}
}
