/*
 * Static facade over AppUtil's shared-preference helpers, one key per setting, with each getter
 * reading its setter's key and supplying its own default. It stores the auth token and push ids,
 * profile fields, two picture lists and tracking coordinates. It also stores the JSON strings
 * ContactsDataStorage serializes. The key strings are the stored format, so renaming one leaves
 * values under the old key unread. "profile_password" is written by saveUser, setPassword and
 * setUserPassword alike, and whichever runs last wins.
 */
package com.raltatro.util;

import android.util.Log;

import com.raltatro.http.request.ProfileRequest;

import java.util.ArrayList;
import java.util.List;

public class Preferences {
    /**
     * Returned by getMessageId when no counter has been stored.
     */
    public static final int DEFAULT_VALUE_OF_COUNTER_MESSAGES = 1;
    public static final String PREF_TOKEN = "pref_token";
    public static final String PREF_PUSH_ID = "push_id_value";
    public static final String PREF_GCM_REGISTRATION_ID = "gcm_reg_id";
    public static final String PREF_TRACKING_LATITUDE = "pref_tracking_latitude";
    public static final String PREF_TRACKING_LONGITUDE = "pref_tracking_longitude";
    public static final String PREF_TRACKING_ACCURACY = "pref_tracking_accuracy";
    public static final String PREF_MY_CHECK_IN_LOCATION = "pref_my_check_in_location";
    public static final String PREF_LAST_USER = "pref_last_user";
    /**
     * Key for the contacts JSON that ContactsDataStorage writes.
     */
    public static final String CONTACTS_LIST_STORAGE = "contacts_list_storage";

    private static final String LAST_MESSAGE_ID = "last_message_id";
    private static final String MESSAGES_LIST_STORAGE = "messages_list_storage";
    private static final String PREF_LAST_USER_PASSWORD = "pref_last_user_password";
    private static final String UNVISIBILITY = "unvisibility";
    private static final String CHAT_LIST_STORAGE = "chat_list_storage";

    public static void setPushId(String value) {
        AppUtil.putSharedPref(PREF_PUSH_ID, value);
    }

    public static String getPushId() {
        return AppUtil.getSharedPrefString(PREF_PUSH_ID);
    }

    /**
     * A null or empty token is only logged and not written, so any previously stored token stays
     * in place.
     */
    public static void setToken(String token){
        if (!AppUtil.isEmpty(token)){
            AppUtil.putSharedPref(PREF_TOKEN, token);
        } else L.w("token == null");
    }
    /**
     * The stored value is returned even when empty; the warning does not change the result.
     */
    public static String getToken(){
        String token = AppUtil.getSharedPrefString(PREF_TOKEN);
        if(AppUtil.isEmpty(token)) L.w("Token is empty");
        return token;
    }

    /**
     * Writes the same password key as setPassword and setUserPassword.
     */
    public static void saveUser(String email, String password) {
        AppUtil.putSharedPref("profile_login", email);
        AppUtil.putSharedPref("profile_password", password);
    }

    /**
     * Builds a new request each call, with empty strings for a missing login or password.
     */
    public static ProfileRequest getUser() {
        ProfileRequest profileRequest = new ProfileRequest();

        profileRequest.setUserName(AppUtil.getSharedPrefString("profile_login", ""));
        profileRequest.setPassword(AppUtil.getSharedPrefString("profile_password", ""));

        return profileRequest;
    }

    public static void setProfileId(String profileId) {
        AppUtil.putSharedPref("profile_id", profileId);
    }

    public static String getProfileId() {
        return AppUtil.getSharedPrefString("profile_id", "");
    }

    public static void setMessagesCount(int messagesCount) {
        AppUtil.putSharedPref("profile_messages_count", messagesCount);
    }

    /**
     * Defaults to 0 when no count has been stored.
     */
    public static int getMessagesCount() {
        return AppUtil.getSharedPrefInteger("profile_messages_count", 0);
    }

    public static void setUserName(String text) {
        AppUtil.putSharedPref("profile_name", text);
    }

    /**
     * This getter and most other profile text getters default to the string "0" rather than empty,
     * so a missing value is not equal to "".
     */
    public static String getUserName() {
        return AppUtil.getSharedPrefString("profile_name", "0");
    }

    public static void setEmail(String text) {
        AppUtil.putSharedPref("profile_email", text);
    }

    public static String getEmail() {
        return AppUtil.getSharedPrefString("profile_email", "0");
    }

    public static void setBirthday(String text) {
        AppUtil.putSharedPref("profile_birthday", text);
    }

    public static String getBirthday() {
        return AppUtil.getSharedPrefString("profile_birthday", "0");
    }

    public static void setPassword(String text) {
        AppUtil.putSharedPref("profile_password", text);
    }

    /**
     * Reads the same key as getUserPassword but defaults to "0", while getUserPassword defaults to
     * "", so a missing password reads differently through each.
     */
    public static String getPassword() {
        return AppUtil.getSharedPrefString("profile_password", "0");
    }

    public static void setRetypePassword(String text) {
        AppUtil.putSharedPref("profile_retype_password", text);
    }

    public static String getRetypePassword() {
        return AppUtil.getSharedPrefString("profile_retype_password", "0");
    }

    public static void setLocation(int location) {
        AppUtil.putSharedPref("profile_location", location);
    }

    public static int getLocation() {
        return AppUtil.getSharedPrefInteger("profile_location", 0);
    }

    public static void setCity(String city) {
        AppUtil.putSharedPref("profile_city", city);
    }

    /**
     * Unlike most profile text fields, the city defaults to an empty string.
     */
    public static String getCity() {
        return AppUtil.getSharedPrefString("profile_city", "");
    }

    public static void setLooking(String text) {
        AppUtil.putSharedPref("profile_looking", text);
    }

    public static String getLooking() {
        return AppUtil.getSharedPrefString("profile_looking", "0");
    }

    public static void setAbout(String text) {
        AppUtil.putSharedPref("profile_about", text);
    }

    public static String getAbout() {
        return AppUtil.getSharedPrefString("profile_about", "0");
    }

    public static void setEthnicity(String text) {
        AppUtil.putSharedPref("profile_ethnicity", text);
    }

    public static String getEthnicity() {
        return AppUtil.getSharedPrefString("profile_ethnicity", "0");
    }

    /**
     * Stored under "profile_distance" despite the method's spelling.
     */
    public static void setDistanse(String text) {
        AppUtil.putSharedPref("profile_distance", text);
    }

    public static String getDistanse() {
        return AppUtil.getSharedPrefString("profile_distance", "0");
    }

    /**
     * Writes the count first, then one key per index. Shrinking the list leaves the higher keys
     * behind: after storing 3 items and then 2, "profile_avatars_2" remains, but the getter reads
     * only indices 0 and 1.
     */
    public static void setArrayPictures(List<String> arrayPictures) {
        AppUtil.putSharedPref("avatars_key_count", arrayPictures.size());
        for (int i = 0; i < arrayPictures.size(); i++) {

            AppUtil.putSharedPref("profile_avatars_" + i, arrayPictures.get(i));
         }
    }

    /**
     * Returns exactly count entries; an index whose key is missing reads as "0".
     */
    public static ArrayList<String> getArrayPictures() {
        int arrayLength = AppUtil.getSharedPrefInteger("avatars_key_count", 0);

        ArrayList<String> arrayPictures = new ArrayList<>();
        for (int i = 0; i < arrayLength; i++) {
            arrayPictures.add(AppUtil.getSharedPrefString("profile_avatars_" + i, "0"));
        }
        return arrayPictures;
    }

    /**
     * Same count-plus-index scheme under its own keys, so this list never overlaps with the one in
     * setArrayPictures; each entry is also logged.
     */
    public static void setArrayPicturesMyProfile(List<String> arrayPictures) {
        AppUtil.putSharedPref("avatars_my_profile_key_count", arrayPictures.size());
        for (int i = 0; i < arrayPictures.size(); i++) {
            Log.e("my", String.valueOf(arrayPictures.get(i)) + "-" + i);
            AppUtil.putSharedPref("profile_avatars_my_profile_" + i, arrayPictures.get(i));
        }
    }

    public static ArrayList<String> getArrayPicturesMyProfile() {
        int arrayLength = AppUtil.getSharedPrefInteger("avatars_my_profile_key_count", 0);

        ArrayList<String> arrayPictures = new ArrayList<>();
        for (int i = 0; i < arrayLength; i++) {
            arrayPictures.add(AppUtil.getSharedPrefString("profile_avatars_my_profile_" + i, "0"));
        }
        return arrayPictures;
    }

    public static void setMessageId(int messageId) {
        AppUtil.putSharedPref("counter_of_messages", messageId);
    }

    /**
     * Defaults to DEFAULT_VALUE_OF_COUNTER_MESSAGES, which is 1, not 0.
     */
    public static int getMessageId() {
        return AppUtil.getSharedPrefInteger("counter_of_messages", DEFAULT_VALUE_OF_COUNTER_MESSAGES);
    }

    /**
     * Coordinates are stored as strings through Double.toString and parsed back, so full double
     * precision round-trips. A missing value reads as 0.0, and a value that is not numeric makes
     * parseDouble throw NumberFormatException.
     */
    public static void setTrackingLatitude(double latitude) {
        AppUtil.putSharedPref(PREF_TRACKING_LATITUDE, Double.toString(latitude));
    }

    public static double getTrackingLatitude() {
        return Double.parseDouble(AppUtil.getSharedPrefString(PREF_TRACKING_LATITUDE, "0"));
    }

    public static void setTrackingLongitude(double longitude) {
        AppUtil.putSharedPref(PREF_TRACKING_LONGITUDE, Double.toString(longitude));
    }

    public static double getTrackingLongitude() {
        return Double.parseDouble(AppUtil.getSharedPrefString(PREF_TRACKING_LONGITUDE, "0"));
    }

    public static void setTrackingAccuracy(double accuracy) {
        AppUtil.putSharedPref(PREF_TRACKING_ACCURACY, Double.toString(accuracy));
    }

    /**
     * Written from a double but parsed as a float, so the value read back can lose precision.
     */
    public static float getTrackingAccuracy() {
        return Float.parseFloat(AppUtil.getSharedPrefString(PREF_TRACKING_ACCURACY, "0"));
    }

    /**
     * City and street are joined with no separator, so ("ab", "c") and ("a", "bc") both store
     * "abc".
     */
    public static void setMyCheckInLocation(String cityName, String streetName) {
        L.d("title = %s, address = %s", cityName, streetName);
        AppUtil.putSharedPref(PREF_MY_CHECK_IN_LOCATION, cityName + streetName);
    }

    /**
     * Compares the same unseparated concatenation, so the two example pairs above count as the
     * same location.
     */
    public static boolean isThisLocationEqualsMyCheckInLocation(String cityName, String streetName) {
        L.d("title = %s, address = %s", cityName, streetName);
        String myCheckLocation = AppUtil.getSharedPrefString(PREF_MY_CHECK_IN_LOCATION);
        String location = cityName + streetName;
        return myCheckLocation.equals(location);
    }

    public static void setLastUser(String lastUser) {
        AppUtil.putSharedPref(PREF_LAST_USER, lastUser);
    }

    public static String getLastUser() {
        return AppUtil.getSharedPrefString(PREF_LAST_USER, "");
    }

    public static void setLastUserPassword(String lastUserPassword) {
        AppUtil.putSharedPref(PREF_LAST_USER_PASSWORD, lastUserPassword);
    }

    public static String getLastUserPassword() {
        return AppUtil.getSharedPrefString(PREF_LAST_USER_PASSWORD, "");
    }

    public static void setUserPassword(String password) {
        AppUtil.putSharedPref("profile_password", password);
    }

    public static String getUserPassword() {
        return AppUtil.getSharedPrefString("profile_password", "");
    }

    /**
     * Holds the contacts JSON; reading with nothing stored gives "", which ContactsDataStorage
     * turns into an empty list.
     */
    public static void setContactsToStorage(String json) {
        AppUtil.putSharedPref(CONTACTS_LIST_STORAGE, json);
    }

    public static String getContactsFromStorage() {
        return AppUtil.getSharedPrefString(CONTACTS_LIST_STORAGE, "");
    }

    /**
     * Holds the dialogs JSON, with the same empty-string default on read.
     */
    public static void setMessagesToStorage(String json) {
        AppUtil.putSharedPref(Preferences.MESSAGES_LIST_STORAGE, json);
    }

    public static String getMessagesFromStorage() {
        return AppUtil.getSharedPrefString(Preferences.MESSAGES_LIST_STORAGE, "");
    }

    public static void setLastMessageIdToStorage(int id) {
        AppUtil.putSharedPref(Preferences.LAST_MESSAGE_ID, id);
    }

    /**
     * Defaults to 0, which is also the value ContactsDataStorage.resetLastMessageId writes.
     */
    public static int getLastMessageIdFromStorage() {
        return AppUtil.getSharedPrefInteger(Preferences.LAST_MESSAGE_ID, 0);
    }

    /**
     * Kept as an int flag whose default on read is 0.
     */
    public static void setUnvisible(int isVisible) {
        AppUtil.putSharedPref(Preferences.UNVISIBILITY, isVisible);
    }

    public static int getUnvisibleStation() {
        return AppUtil.getSharedPrefInteger(Preferences.UNVISIBILITY, 0);
    }

    /**
     * Stored chat list string, read back with an empty-string default.
     */
    public static void setChatIdToStorage(String json) {
        AppUtil.putSharedPref(Preferences.CHAT_LIST_STORAGE, json);
    }

    public static String getChatIdFromStorage() {
        return AppUtil.getSharedPrefString(Preferences.CHAT_LIST_STORAGE, "");
    }

    /**
     * Defaults to 0 when no position has been saved.
     */
    public static void setPhotoPosition(int position){
        AppUtil.putSharedPref("photo_position", position);
    }

    public static  int getPhotoPosition(){
        return AppUtil.getSharedPrefInteger("photo_position", 0);
    }
}
