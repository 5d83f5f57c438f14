/*
 * Sends the app's server calls. Each public instance method picks an endpoint from UrlHandler and,
 * where given, the class the reply is parsed into, then starts a new RequestTask with the request
 * and listener this instance was built with. The reply goes to that listener, not to the caller.
 * signUp and logIn first put a push id on the request, taken from GCM or from Preferences. The
 * static registerDeviceAtGCM stores the push id in Preferences, where those two methods look when
 * GCM has none.
 */
package com.raltatro.helpers;

import android.content.Context;
import android.util.Log;

import com.raltatro.R;
import com.raltatro.http.ProfileInfoResponse;
import com.raltatro.http.UrlHandler;
import com.raltatro.http.request.ProfileRequest;
import com.raltatro.http.request.Request;
import com.raltatro.http.response.CheckInAddLocationResponse;
import com.raltatro.http.response.CheckInByProfileResponse;
import com.raltatro.http.response.FavouriteListResponse;
import com.raltatro.http.response.Message;
import com.raltatro.http.response.MessagesResponse;
import com.raltatro.http.response.NearByResponse;
import com.raltatro.http.response.Response;
import com.raltatro.http.response.SearchProfilesResponse;
import com.raltatro.http.response.SignResponse;
import com.raltatro.http.response.listeners.ResponseListener;
import com.raltatro.task.RequestTask;
import com.raltatro.util.AppUtil;
import com.raltatro.util.L;
import com.raltatro.util.Preferences;
import com.google.android.gcm.GCMRegistrar;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class ApiManager {

    /**
     * Every task started by this instance sends this same object, so callers fill its fields
     * before calling a method; signUp and logIn cast it to ProfileRequest. The no-argument
     * constructor leaves it and the listener null.
     */
    private Request request;
    /**
     * Handed to every RequestTask this instance creates.
     */
    private ResponseListener responseListener;

    public ApiManager(Request request, ResponseListener responseListener) {
        this.request = request;
        this.responseListener = responseListener;
    }

    public ApiManager(){}

    /**
     * Sends a registration. The push id comes from GCM when the device is registered there and the
     * id is not empty, otherwise from Preferences; the reply is parsed as SignResponse. The
     * request must be a ProfileRequest, or the cast throws ClassCastException.
     */
    public void signUp(Context context) {

        String pushId = "";

        if (GCMRegistrar.isRegistered(context)) {
            pushId = GCMRegistrar.getRegistrationId(context);
        }

        // Covers both a device not registered with GCM and a registered one whose id is still
        // empty.
        if (pushId.isEmpty()) {
            pushId = Preferences.getPushId();

        }
        ((ProfileRequest)request).setPushID(pushId);
        createRequest(UrlHandler.REGISTRATION_QUERY, SignResponse.class);
    }

    /**
     * Picks the push id the same way as signUp, logs it and sends it with the login, parsing the
     * reply as SignResponse.
     */
    public void logIn(Context context) {

        String pushId= "";

        if (GCMRegistrar.isRegistered(context)) {
            pushId = GCMRegistrar.getRegistrationId(context);
        }

        if (pushId.isEmpty()) {
            pushId = Preferences.getPushId();
        }
        ((ProfileRequest)request).setPushID(pushId);
        Log.e("=========== push ID: =========", pushId);

        createRequest(UrlHandler.LOG_IN_QUERY, SignResponse.class);
    }

    /**
     * Methods that pass no response class get their reply parsed as plain Response. What is sent
     * is whatever the caller set on the request.
     */
    public void checkIsUserNameFree() {
        createRequest(UrlHandler.CHECK_IF_NAME_IS_FREE_QUERY);
    }

    public void checkIsEmailFree() {
        createRequest(UrlHandler.CHECK_IF_EMAIL_IS_FREE_QUERY);
    }

    public void logOut() {
        createRequest(UrlHandler.LOG_OUT_QUERY);
    }

    public void restorePassword() {
        createRequest(UrlHandler.PASSWORD_RESTORE_QUERY);
    }

    public void updateProfile() {
        createRequest(UrlHandler.PROFILE_UPDATE_QUERY);
    }

    public void sendLocation() {
        createRequest(UrlHandler.GEO_LOCATION_QUERY);
    }

    public void searchProfiles() {
        createRequest(UrlHandler.SEARCH_USER_PROFILES_QUERY, SearchProfilesResponse.class);
    }

    public void getProfileDetails() {
        createRequest(UrlHandler.GET_PROFILE_DETAILS_QUERY, ProfileInfoResponse.class);
    }

    public void getMyProfileDetails() {
        createRequest(UrlHandler.GET_MY_PROFILE_DETAILS_QUERY, ProfileInfoResponse.class);
    }

    public void uploadProfilePicture() {
        createRequest(UrlHandler.UPDATE_PROFILE_PICTURE_QUERY);
    }

    public void deleteProfilePicture() {
        createRequest(UrlHandler.DELETE_PROFILE_PICTURE_QUERY);
    }

    public void getNearestLocations() {
        createRequest(UrlHandler.GET_NEAREST_LOCATIONS_QUERY, NearByResponse.class);
    }

    public void getCheckInByProfile() {
        createRequest(UrlHandler.GET_CHECK_IN_LOCATION_BY_PROFILE_QUERY, CheckInByProfileResponse.class);
    }

    public void getDetailsByLocation() {
        createRequest(UrlHandler.GET_LOCATION_DETAILS_QUERY);
    }

    public void createNewLocation() {
        createRequest(UrlHandler.CREATE_NEW_LOCATION_QUERY, CheckInAddLocationResponse.class);
    }

    public void checkInLocation() {
        createRequest(UrlHandler.CHECKIN_LOCATION_QUERY);
    }

    public void checkOutFromLocation() {
        createRequest(UrlHandler.CHECKOUT_FROM_CURRENT_LOCATION_QUERY);
    }

    public void addToFavorite() {
        createRequest(UrlHandler.ADD_TO_FAVORITE_QUERY);
    }

    public void deleteFromFavorite() {
        createRequest(UrlHandler.REMOVE_FROM_FAVORITE_QUERY);
    }

    public void getFavoriteContacts() {
        // Same URL as getFavoriteContactsRaltaTro; only the class the reply is parsed into differs.
        createRequest(UrlHandler.GET_LIST_FAVORITE_CONTACTS_QUERY, SearchProfilesResponse.class);
    }

    public void getFavoriteContactsRaltaTro() {
        createRequest(UrlHandler.GET_LIST_FAVORITE_CONTACTS_QUERY, FavouriteListResponse.class);
    }

    public void sendMessageTo() {
        createRequest(UrlHandler.SEND_MESSAGE_QUERY);
    }

    public void getNewestMessages() {
        createRequest(UrlHandler.GET_ALL_MESSAGES_AFTER_THE_MESSAGE_QUERY, MessagesResponse.class);
    }

    public void getAllMessagesWithContact() {
        createRequest(UrlHandler.GET_ALL_MESSAGES_FROM_CONTACT_QUERY, MessagesResponse.class);
    }

    public void setUnvisibleSation() {
        createRequest(UrlHandler.SET_UNVISIBLE_STATION, Response.class);
    }

    public void getBlackList() {
        createRequest(UrlHandler.GET_BLACKLIST, SearchProfilesResponse.class);
    }

    public void addToBlackList() {
        createRequest(UrlHandler.ADD_TO_BLACKLIST, Response.class);
    }

    public void removeFromBlackList() {
        createRequest(UrlHandler.REMOVE_FROM_BLACKLIST, Response.class);
    }

    /**
     * Returns a new empty list on each call and sends nothing to the server.
     */
    public List<Message> getListMessagesFromChat() {

        List<Message> messages = new ArrayList<>();

        return messages;
    }

    /**
     * Shorthand for the two-argument form with Response.class.
     */
    private void createRequest(String url) {
        new RequestTask(url, request, Response.class, responseListener).execute();
    }

    /**
     * A new task is built and started for each call; nothing is returned, and the outcome goes
     * only to responseListener.
     */
    private void createRequest(String url, Class<? extends Response> responseClass) {
        new RequestTask(url, request, responseClass, responseListener).execute();
    }

    /* ========================= Register device at GCM service =========================== */

    public static void registerDeviceAtGCM(Context context) {
        // Make sure the device has the proper dependencies.
        String result = "";

        // If any check throws, for example on a device without GCM support, a random
        // "STUB_PUSH_EMULATOR_" id is used instead, so some id is still stored.
        try {
            GCMRegistrar.checkManifest(context);
            GCMRegistrar.checkDevice(context);
            GCMRegistrar.checkManifest(context);

        } catch (Exception ex) {
            L.w("GSM error" + ex.getMessage());
            // Emulator!!!!
            result = "STUB_PUSH_EMULATOR_" + UUID.randomUUID();
        }

        // Still empty only when the manifest and device checks passed.
        if (result.isEmpty()) {
            if (GCMRegistrar.isRegistered(context)) {
                result = GCMRegistrar.getRegistrationId(context);
            } else {
                // register only starts the registration, so the id read right after it is whatever
                // GCMRegistrar holds at that moment and can be empty.
                GCMRegistrar.register(context, AppUtil.getStringRes(R.string.gcm_sender_id));
                result = GCMRegistrar.getRegistrationId(context);
            }
        }

        L.w("Push id:" + result);
        // This stored value is the fallback that signUp and logIn use when GCM gives no id.
        Preferences.setPushId(result);
    }
}
