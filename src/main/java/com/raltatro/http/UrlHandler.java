/*
 * Builds each server endpoint address once, when the class is first loaded, by appending a string
 * resource to the SERVER_ZONE prefix. Every constant is resolved through AppUtil.getStringRes
 * during static initialization, so resources must be readable before any field here is first read.
 * The values never change afterwards.
 */
package com.raltatro.http;

import com.raltatro.R;
import com.raltatro.util.AppUtil;

public class UrlHandler {

	/**
	 * Declared before the endpoints because every later initializer reads it. Static fields
	 * initialize in textual order, and moving it below them would be an illegal forward reference.
	 */
	public static final String SERVER_ZONE = AppUtil.getStringRes(R.string.server_url);
	
	/**
	 * Read from its own resource; no other constant in this class is built from it.
	 */
	public static final String BASE_URL = AppUtil.getStringRes(R.string.base_server_url);
	
	/**
	 * SERVER_ZONE becomes part of the format string itself, so a percent sign in it would be read
	 * as a format specifier; the resource text is the only argument. With a zone Z and a resource
	 * p the result is Zp, the same as plain concatenation.
	 */
	public static final String REGISTRATION_QUERY = String.format(SERVER_ZONE + "%s", AppUtil.getStringRes(R.string.registration));
	public static final String LOG_IN_QUERY = String.format(SERVER_ZONE + "%s", AppUtil.getStringRes(R.string.log_in));
	public static final String CHECK_IF_EMAIL_IS_FREE_QUERY = String.format(SERVER_ZONE + "%s", AppUtil.getStringRes(R.string.check_email));
	public static final String CHECK_IF_NAME_IS_FREE_QUERY = String.format(SERVER_ZONE + "%s", AppUtil.getStringRes(R.string.check_user_name));
	public static final String LOG_OUT_QUERY = String.format(SERVER_ZONE + "%s", AppUtil.getStringRes(R.string.log_out));
	public static final String PASSWORD_RESTORE_QUERY = String.format(SERVER_ZONE + "%s", AppUtil.getStringRes(R.string.password_restore));
	public static final String PROFILE_UPDATE_QUERY = String.format(SERVER_ZONE + "%s", AppUtil.getStringRes(R.string.profile_update));
	public static final String GEO_LOCATION_QUERY = String.format(SERVER_ZONE + "%s", AppUtil.getStringRes(R.string.geo_location));
	
	/**
	 * Profile endpoints follow the same prefix-plus-resource pattern. Only the resource string
	 * tells one endpoint from another.
	 */
	public static final String SEARCH_USER_PROFILES_QUERY = String.format(SERVER_ZONE + "%s", AppUtil.getStringRes(R.string.search_profiles));
	public static final String GET_PROFILE_DETAILS_QUERY = String.format(SERVER_ZONE + "%s", AppUtil.getStringRes(R.string.get_profile_details));
	public static final String GET_MY_PROFILE_DETAILS_QUERY = String.format(SERVER_ZONE + "%s", AppUtil.getStringRes(R.string.get_my_profile_details));
	
	public static final String UPDATE_PROFILE_PICTURE_QUERY = String.format(SERVER_ZONE + "%s", AppUtil.getStringRes(R.string.upload_profile_picture));
	public static final String DELETE_PROFILE_PICTURE_QUERY = String.format(SERVER_ZONE + "%s", AppUtil.getStringRes(R.string.delete_profile_picture));
	
	/**
	 * Location endpoints. Each value is fixed once the class is loaded, so a changed resource only
	 * takes effect in a new process.
	 */
	public static final String GET_NEAREST_LOCATIONS_QUERY = String.format(SERVER_ZONE + "%s", AppUtil.getStringRes(R.string.get_nearest_locations));
	public static final String GET_CHECK_IN_LOCATION_BY_PROFILE_QUERY = String.format(SERVER_ZONE + "%s", AppUtil.getStringRes(R.string.get_check_in_location_by_profile));
	public static final String GET_LOCATION_DETAILS_QUERY = String.format(SERVER_ZONE + "%s", AppUtil.getStringRes(R.string.get_location_details));
	public static final String CREATE_NEW_LOCATION_QUERY = String.format(SERVER_ZONE + "%s", AppUtil.getStringRes(R.string.create_new_location));
	public static final String CHECKIN_LOCATION_QUERY = String.format(SERVER_ZONE + "%s", AppUtil.getStringRes(R.string.checkin_in_location));
	public static final String CHECKOUT_FROM_CURRENT_LOCATION_QUERY = String.format(SERVER_ZONE + "%s", AppUtil.getStringRes(R.string.checkout_from_current_location));
	
	public static final String ADD_TO_FAVORITE_QUERY = String.format(SERVER_ZONE + "%s", AppUtil.getStringRes(R.string.add_profile_to_favorite));
	public static final String REMOVE_FROM_FAVORITE_QUERY = String.format(SERVER_ZONE + "%s", AppUtil.getStringRes(R.string.remove_profile_from_favorite));
	public static final String GET_LIST_FAVORITE_CONTACTS_QUERY = String.format(SERVER_ZONE + "%s", AppUtil.getStringRes(R.string.get_favorite_contacts));
	
	public static final String SEND_MESSAGE_QUERY = String.format(SERVER_ZONE + "%s", AppUtil.getStringRes(R.string.send_message_to_user));
	public static final String GET_ALL_MESSAGES_AFTER_THE_MESSAGE_QUERY = String.format(SERVER_ZONE + "%s", AppUtil.getStringRes(R.string.get_all_messages_after_the_message));
	public static final String GET_ALL_MESSAGES_FROM_CONTACT_QUERY = String.format(SERVER_ZONE + "%s", AppUtil.getStringRes(R.string.get_all_message_from_contact));
	
	public static final String SET_UNVISIBLE_STATION = String.format(SERVER_ZONE + "%s", AppUtil.getStringRes(R.string.set_visible_station));
	
	/**
	 * Blacklist endpoints are built the same way. Adding an endpoint takes one more string
	 * resource and one more line in this pattern.
	 */
	public static final String GET_BLACKLIST = String.format(SERVER_ZONE + "%s", AppUtil.getStringRes(R.string.get_blacklist));
	public static final String ADD_TO_BLACKLIST = String.format(SERVER_ZONE + "%s", AppUtil.getStringRes(R.string.add_to_blacklist));
	public static final String REMOVE_FROM_BLACKLIST = String.format(SERVER_ZONE + "%s", AppUtil.getStringRes(R.string.remove_from_blacklist));
				
}
