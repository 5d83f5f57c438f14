/*
 * Has setters only; the caller fills the fields and the object is then serialized. ethnicity is an
 * Integer so that it stays null unless setEthnicity is called.
 */
package com.raltatro.http.request;

import com.google.gson.annotations.SerializedName;

/**
 * Sign-up, log-in, field checks, password restore and profile update all send this; only the
 * fields that were set go out.
 */
public class ProfileRequest extends Request {

	@SerializedName("username")
	private String userName;

	private String password;

	private String email;

	private String birthday;

	/**
	 * Boxed so that unset differs from 0; setEthnicity takes an int and boxes it.
	 */
	private Integer ethnicity;

	private String country;

	private String city;

	private String looking;

	private String about;

	private String deviceId;

	private String pushId;

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public void setBirthday(String birthday) {
		this.birthday = birthday;
	}

	public void setEthnicity(int ethnicity) {
		this.ethnicity = ethnicity;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public void setLooking(String looking) {
		this.looking = looking;
	}

	public void setAbout(String about) {
		this.about = about;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public void setPushID(String pushId) {
		this.pushId = pushId;
	}
}
