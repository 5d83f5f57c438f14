/*
 * Logs in with the user name and password saved in Preferences, then finishes the sign-in. On
 * success the token is stored, the user's own profile is fetched and copied into Preferences, and
 * MyProfileActivity is opened. Each step starts the next from inside the previous step's response
 * listener, so the steps run strictly in sequence. One progress dialog spans the whole chain and
 * is dismissed at every exit. Network, parse and server errors end the chain with a toast; a
 * non-200 login code also sends the user back to LoginActivity.
 */
package com.raltatro.helpers;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;

import com.raltatro.R;
import com.raltatro.gui.activities.LoginActivity;
import com.raltatro.gui.activities.MyProfileActivity;
import com.raltatro.http.ProfileInfoResponse;
import com.raltatro.http.ServerHttpCode;
import com.raltatro.http.request.ProfileRequest;
import com.raltatro.http.request.Request;
import com.raltatro.http.response.Message;
import com.raltatro.http.response.Response;
import com.raltatro.http.response.ServerStatus;
import com.raltatro.http.response.SignResponse;
import com.raltatro.http.response.listeners.ResponseListener;
import com.raltatro.util.AppUtil;
import com.raltatro.util.L;
import com.raltatro.util.Preferences;

import java.util.List;

/**
 * Class for sending all requests 
 * to server during log in procedure
 */
public class LogInProcedure {
	
	private List<Message> newDialogs;
	
	/**
	 * Replaced with a new instance at each step, because each step needs a different request and
	 * listener.
	 */
	private ApiManager apiManager;
	/**
	 * Must be an Activity, because resetLogIn casts it; also used for resources and for starting
	 * screens.
	 */
	private Context context;
	private ProgressDialog progressDialog;
	
	private static final int NO_MATCH = -1;


	public LogInProcedure (Context cContext){
		
		context = cContext;

		// Shown when the login request starts; dismissed when the chain opens a screen or stops on
		// an error.
		progressDialog = AppUtil.getProgressDialog(context, R.string.dialog_please_wait);
		// Building the object is enough to start the login; no further call is needed.
		sendRequestLogIn();

	}
	
	private void sendRequestLogIn(){
		// Without a connection only a toast is shown: the dialog is never opened and no request is
		// sent.
		if (!AppUtil.hasInternetConnection()) {
			L.d(R.string.error_internet_connection);
			AppUtil.showShortToast(R.string.error_internet_connection);
		} else {
			AppUtil.showProgressDialog(progressDialog);
			
			ProfileRequest request = new ProfileRequest();
			request.setUserName(Preferences.getLastUser());
			request.setPassword(Preferences.getLastUserPassword());
			request.setDeviceId(AppUtil.getUniqueDeviceId());

			apiManager = new ApiManager(request, new ResponseListener() {

				@Override
				public void onTaskComplete(Response result) {
					// A null result means the task produced no reply, so the chain stops with the
					// generic error.
					if (result == null){
						AppUtil.dismissProgressDialog(progressDialog);
						AppUtil.showLongToast(R.string.oh_no_error);
					} else {
						checkHttpResponse(result);
					}
				}

				@Override
				public void onTaskCancelled() {

				}

			});
			// logIn adds the push id and parses the reply as SignResponse, which successfulLogIn
			// casts to.
			apiManager.logIn(context);
		}
	}
	
	/**
	 * Any exception here ends the chain with the generic error toast. Examples are a code that is
	 * not a number, a server message too short to cut, or a failed cast.
	 */
	private void checkHttpResponse(Response result){
		try{
			ServerStatus httpServer = result.getServerStatus();
			if (result.getServerStatus() == null){
				AppUtil.dismissProgressDialog(progressDialog);
				AppUtil.showLongToast(R.string.oh_no_error);
			} else {
				// The server code arrives as a string; a non-numeric value throws
				// NumberFormatException into the catch.
				int code = Integer.parseInt(result.getServerStatus().getCode());
				String message = httpServer.getMessage();

				switch (code) {
				case 200:
					successfulLogIn(result);
					break;
				case ServerHttpCode.ERROR_ACCESS_FORBIDDEN:
					// For this code the first 17 characters of the server message are dropped
					// before it is shown. A message shorter than 17 characters throws and ends in
					// the generic error instead.
					resetLogIn (message.substring(17));
					break;
				// Any other code shows the whole server message and returns to the login screen.
				default :
					resetLogIn (message);
				}
			
			}
		} catch (Exception e) {
			L.e(e);
			AppUtil.dismissProgressDialog(progressDialog);
			AppUtil.showLongToast(R.string.oh_no_error);
		}	
	}
	
	private void resetLogIn (String message){
		AppUtil.dismissProgressDialog(progressDialog);
		AppUtil.showShortToast(message);
		((Activity) context).startActivity(new Intent(context, LoginActivity.class));
	}
	
	private void successfulLogIn (Response result){
		// Both the status code in the body and the reply's HTTP status must be 200 before the
		// token is kept.
		if (result.getHttpStatus() == 200){
			// The token is stored before the profile request is sent.
			Preferences.setToken(((SignResponse) result).getToken());
			sendRequestGetMyProfileInfo();
		} else {
			AppUtil.dismissProgressDialog(progressDialog);
			AppUtil.showShortToast(R.string.oh_no_error);
		}
	}
	
	private void sendRequestGetMyProfileInfo() {
		if (!AppUtil.hasInternetConnection()) {
			L.d(R.string.error_internet_connection);
			AppUtil.dismissProgressDialog(progressDialog);
			AppUtil.showShortToast(R.string.error_internet_connection);
		} else {

			// A plain Request with no fields set.
			Request request = new Request();

			apiManager = new ApiManager(request, new ResponseListener() {
				@Override
				public void onTaskComplete(Response myProfileResult) {
					if (myProfileResult != null) {

						ServerStatus status = myProfileResult.getServerStatus();

						if (status == null) {
							AppUtil.dismissProgressDialog(progressDialog);
							AppUtil.showLongToast(R.string.oh_no_error);
						} else {

							// Codes other than 200 end the chain with the server's message.
							if (Integer.parseInt(status.getCode()) == 200) {
								sendRequestGetSumNewestMessages(myProfileResult);
							} else {
								AppUtil.dismissProgressDialog(progressDialog);
								AppUtil.showLongToast(status.getMessage());
							}
						}
					} else {
						AppUtil.dismissProgressDialog(progressDialog);
						AppUtil.showLongToast(R.string.oh_no_error);
					}
				}

				@Override
				public void onTaskCancelled() {
				}
			});

			apiManager.getMyProfileDetails();
		}
	}
	
	/**
	 * No message request is sent here. After the connection check, this step stores the profile id
	 * and opens the profile screen.
	 */
	private void sendRequestGetSumNewestMessages (Response myProfileResult){
		if (!AppUtil.hasInternetConnection()) {
			L.d(R.string.error_internet_connection);
			AppUtil.dismissProgressDialog(progressDialog);
			AppUtil.showShortToast(R.string.error_internet_connection);
		} else {
			// The cast holds because getMyProfileDetails asks for the reply to be parsed as
			// ProfileInfoResponse.
			ProfileInfoResponse myProfile = (ProfileInfoResponse)myProfileResult;
			Preferences.setProfileId(myProfile.getProfileID());
			
				openActivity(myProfile);
		}
	}
	
	/**
	 * Every preference is written before the dialog is dismissed and MyProfileActivity is started.
	 */
	private void openActivity(ProfileInfoResponse myProfile) {

		Preferences.setUserName(myProfile.getUserName());
		Preferences.setEmail(myProfile.getEmail());
		Preferences.setBirthday(myProfile.getBirthday());
		Preferences.setEthnicity(String.valueOf(myProfile.getEthnicity()));
		// The location is stored as an index into R.array.countries, not as text.
		setLocation (myProfile);
		Preferences.setCity(myProfile.getCity());
		Preferences.setLooking(myProfile.getLooking());
		Preferences.setAbout(myProfile.getAbout());
		Preferences.setArrayPictures(myProfile.getPictures());
		Preferences.setUnvisible(myProfile.getHidden());
		
		AppUtil.dismissProgressDialog(progressDialog);

		context.startActivity(new Intent(context,
				MyProfileActivity.class));
		
	}
	
	/**
	 * Stores the index of the country whose text equals the profile's location; with no match it
	 * stores 0. The loop does not stop at the first match, so with duplicate entries the last
	 * index wins. For example, a location equal to countries[3] stores 3.
	 */
	private void setLocation (ProfileInfoResponse myProfile){
		
		String[] countries = context.getResources().getStringArray(
				R.array.countries);
		
		boolean isCountryNotFound = true;

		for (int i = 0; i < countries.length; i++) {
			if (countries[i].equals(myProfile.getLocation())) {
				Preferences.setLocation(i);
				isCountryNotFound = false;
			}
		}
		
		if (isCountryNotFound) {
			Preferences.setLocation(0);
		}
	}


}
