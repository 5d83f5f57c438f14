/*
 * Holds shared string keys and fixed numbers used across the app. MESSAGE_TEXT and PROFILE_ID name
 * the extras that the push service puts on its broadcasts and on the chat notification intent. The
 * PROFILE_ strings follow the same key naming, and the int and boolean values give names to plain
 * numbers and flags.
 */
package com.raltatro;

public class Constants {
	
	public static final String MESSAGE_TEXT = "message_text";
	public static final String PROFILE_ID = "profile_id";
	
	public static final String PROFILE_NAME = "profile_name";
    public static final String PROFILE_AVATARS = "profile_avatars_";
    public static final String PROFILE_AVATARS_KEY_COUNT = "avatars_key_count";
	public static final String PROFILE_AVATARS_MY_PROFILE = "profile_avatars_my_profile_";
	public static final String PROFILE_ABOUT = "profile_about";
	public static final String PROFILE_FAVORITE = "profile_favorite";
	public static final String PROFILE_VISIT = "profile_visit";
	public static final String PROFILE_LOOKING = "profile_looking";
	public static final String PROFILE_ETHNICITY = "profile_ethnicity";
	public static final String PROFILE_BIRTHDAY = "profile_birthday";
	public static final String PROFILE_LOCATION =  "profile_location";
	public static final String PROFILE_CITY = "profile_city";
	public static final String PROFILE_EMAIL = "profile_email";
	public static final String PROFILE_LOGIN =  "profile_login";
	public static final String PROFILE_PASSWORD = "profile_password";
	public static final String PROFILE_DISTANCE = "profile_distance";
	
    /**
     * Same value as NO_NEW_MESSAGES, so a count of zero reads as either name.
     */
    public static final int ALL_CONTACTS_IS_WATCHED = 0;

	public static int CONTACT_IS_NOT_FOUND = -1;
	
	/**
	 * Zero is the first position in a zero-based index.
	 */
	public static final int FIRST_AVATAR = 0;
	
	public static final int DEFAULT_COUNT_PICTURES = 6;
	
	public static final String PHOTO_POSITION = "photo_position";
	public static final String MESSAGES_COUNT = "profile_messages_count";
	public static final String COUNTER_OF_MESSAGES = "counter_of_messages";
	
	/**
	 * These two are only true and false under readable names, so any boolean can stand in for
	 * them.
	 */
	public static final boolean CHAT_IS_OPEN = true;
	public static final boolean CHAT_IS_NOT_OPEN = false;
	
	public static final int NO_NEW_MESSAGES = 0;

}
