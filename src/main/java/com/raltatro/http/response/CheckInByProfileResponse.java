/*
 * Public fields filled from keys of the same names. The class is Serializable, like the status it
 * inherits, so the whole answer can go into an Intent or Bundle.
 */
package com.raltatro.http.response;

import java.io.Serializable;

/**
 * Where a profile is checked in (code 210 when nowhere); distance in meters from the asking user,
 * inside is the number of people checked in there.
 */
public class CheckInByProfileResponse extends Response implements Serializable {

	public int LI;
	public String title;
	public String address;
	public double lat;
	public double lon;
	public double distance;
	public int inside;
}
