/*
 * Runs the sign-in flow in steps. The two fields are checked for emptiness, then a ProfileRequest
 * carrying user name, password and device id is sent. On a 200 server code the returned token is
 * stored and a second request fetches the user's own profile. The profile fields, the typed
 * password and the matched country index are written to Preferences, then MyProfileActivity starts
 * and this screen finishes. The progress bar stays visible from the first send until a failure
 * branch hides it or the activity closes.
 */
package com.raltatro.gui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.raltatro.R;
import com.raltatro.gui.AbstractFragmentActivity;
import com.raltatro.helpers.ApiManager;
import com.raltatro.helpers.ValidatorFields;
import com.raltatro.http.ProfileInfoResponse;
import com.raltatro.http.ServerHttpCode;
import com.raltatro.http.request.ProfileRequest;
import com.raltatro.http.request.Request;
import com.raltatro.http.response.Response;
import com.raltatro.http.response.ServerStatus;
import com.raltatro.http.response.SignResponse;
import com.raltatro.http.response.listeners.ResponseListener;
import com.raltatro.util.AppUtil;
import com.raltatro.util.L;
import com.raltatro.util.Preferences;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

public class LoginActivity extends AbstractFragmentActivity {

    private EditText password;
    private EditText userName;
    private ProgressBar loginProgress;
    /**
     * Reassigned for every request, so it refers only to the latest call: first the login, then
     * the profile fetch.
     */
    private ApiManager apiManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_login);
        ApiManager.registerDeviceAtGCM(this);
        initUI();
    }

    public void initUI() {
        userName = (EditText) findViewById(R.id.act_login_name);
        password = (EditText) findViewById(R.id.act_login_password);
        loginProgress = (ProgressBar) findViewById(R.id.act_login_progress);
        actionBar.hide();
    }

    public void onClickSignInButton(View v) {
        validateUserFields();
    }

    /**
     * Both fields go through ValidatorFields, and the login request is sent only when
     * isEmptyFields reports no empty field; otherwise nothing further happens here.
     */
    private void validateUserFields() {
        List<TextView> validateViews = new ArrayList<TextView>();
        validateViews.add(userName);
        validateViews.add(password);
        ValidatorFields validator = new ValidatorFields(validateViews);
        validator.validateFields();
        if (!validator.isEmptyFields()) {
            sendRequestLogIn();
        }
    }

    public void onClickCancelButton(View v) {
        startActivity(new Intent(this, MainActivity.class));
    }

    private void sendRequestLogIn() {
        // Without a connection only a log entry and a toast appear, and the progress bar is never
        // shown, so there is nothing to hide.
        if (!AppUtil.hasInternetConnection()) {
            L.d(R.string.error_internet_connection);
            AppUtil.showShortToast(R.string.error_internet_connection);
        } else {
            loginProgress.setVisibility(View.VISIBLE);
            ProfileRequest request = new ProfileRequest();
            request.setUserName(userName.getText().toString());
            request.setPassword(password.getText().toString());
            request.setDeviceId(AppUtil.getUniqueDeviceId());
            apiManager = new ApiManager(request, new ResponseListener() {
                @Override
                public void onTaskComplete(Response result) {
                    // A response without a server status cannot be routed by code, so it is
                    // treated like no response: hide the bar and show the generic error.
                    if (result != null && result.getServerStatus() != null) {
                        checkHttpResponse(result);
                    } else {
                        loginProgress.setVisibility(View.GONE);
                        AppUtil.showLongToast(R.string.oh_no_error);
                    }
                }

                @Override
                public void onTaskCancelled() {
                }
            });
            // The listener above runs once this call completes; onTaskCancelled does nothing, so a
            // cancelled login leaves the progress bar visible.
            apiManager.logIn(this);
        }
    }

    private void checkHttpResponse(Response result) {
        try {
            ServerStatus httpServer = result.getServerStatus();
            // The status code arrives as a string. A non-numeric code throws
            // NumberFormatException, which the catch below turns into a log entry and the generic
            // error toast.
            int httpServerCode = Integer.parseInt(result.getServerStatus().getCode());
            String httpServerMessage = httpServer.getMessage();

            // A code of 200 continues the login and the forbidden code shows a trimmed message.
            // Any other code shows the server text unchanged; for example code 400 with message
            // "Bad" leads to resetLogIn("Bad").
            switch (httpServerCode) {
                case 200:
                    successfulLogIn(result);
                    break;
                case ServerHttpCode.ERROR_ACCESS_FORBIDDEN:
                    // drop the fixed 17-character prefix of the server message
                    resetLogIn(httpServerMessage.substring(17));
                    break;
                default:
                    resetLogIn(httpServerMessage);
            }
        } catch (Exception e) {
            L.e(e);
            AppUtil.showLongToast(R.string.oh_no_error);
        }
    }

    /**
     * Hides the progress bar so the user can retry, then shows the given text.
     */
    private void resetLogIn(String httpServerMessage) {
        loginProgress.setVisibility(View.GONE);
        AppUtil.showShortToast(httpServerMessage);
    }

    private void successfulLogIn(Response result) {
        // A 200 server code alone is not enough: the HTTP status must also be HTTP_OK. Only then
        // is the token stored, before the profile request that follows.
        if (result.getHttpStatus() == HttpURLConnection.HTTP_OK) {
            // If the result is not a SignResponse, the cast throws ClassCastException, which the
            // catch in checkHttpResponse handles.
            Preferences.setToken(((SignResponse) result).getToken());
            sendRequestGetMyProfileInfo();
        } else {
            loginProgress.setVisibility(View.GONE);
            AppUtil.showShortToast(R.string.oh_no_error);
        }
    }

    private void sendRequestGetMyProfileInfo() {
        if (!AppUtil.hasInternetConnection()) {
            L.d(R.string.error_internet_connection);
            loginProgress.setVisibility(View.GONE);
            AppUtil.showShortToast(R.string.error_internet_connection);
        } else {
            // The profile call uses a plain Request with no fields set here.
            Request request = new Request();
            apiManager = new ApiManager(request, new ResponseListener() {
                @Override
                public void onTaskComplete(Response myProfileResult) {
                    // Each failure branch hides the progress bar: a null response, a missing
                    // status, or a code other than 200, where the server's own message is shown.
                    if (myProfileResult != null) {
                        ServerStatus status = myProfileResult.getServerStatus();
                        if (myProfileResult.getServerStatus() == null) {
                            loginProgress.setVisibility(View.GONE);
                            AppUtil.showLongToast(R.string.oh_no_error);
                        } else {
                            if (Integer.parseInt(status.getCode()) == 200) {
                                sendRequestGetSumNewestMessages(myProfileResult);
                            } else {
                                loginProgress.setVisibility(View.GONE);
                                AppUtil.showLongToast(status.getMessage());

                            }
                        }
                    } else {
                        loginProgress.setVisibility(View.GONE);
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

    private void sendRequestGetSumNewestMessages(Response myProfileResult) {
        if (!AppUtil.hasInternetConnection()) {
            L.d(R.string.error_internet_connection);
            loginProgress.setVisibility(View.GONE);
            AppUtil.showShortToast(R.string.error_internet_connection);
        } else {
            // No further network call is made here. The profile response is cast to
            // ProfileInfoResponse and its id is stored, and openActivity saves the remaining
            // fields.
            ProfileInfoResponse myProfile = (ProfileInfoResponse) myProfileResult;
            Preferences.setProfileId(myProfile.getProfileID());
            openActivity(myProfile);
        }
    }

    /**
     * Ethnicity is stored as its String.valueOf form, and the password comes from the input field
     * rather than the response. Calling finish() after startActivity removes this screen, so Back
     * does not return to it.
     */
    private void openActivity(ProfileInfoResponse myProfile) {
        Preferences.setUserName(myProfile.getUserName());
        Preferences.setEmail(myProfile.getEmail());
        Preferences.setBirthday(myProfile.getBirthday());
        Preferences.setEthnicity(String.valueOf(myProfile.getEthnicity()));
        setLocation(myProfile);
        Preferences.setLooking(myProfile.getLooking());
        Preferences.setCity(myProfile.getCity());
        Preferences.setAbout(myProfile.getAbout());
        Preferences.setArrayPictures(myProfile.getPictures());
        Preferences.setUserPassword(password.getText().toString());
        Preferences.setUnvisible(myProfile.getHidden());
        startActivity(new Intent(this, MyProfileActivity.class));
        finish();
    }

    private void setLocation(ProfileInfoResponse myProfile) {
        String[] countries = getResources().getStringArray(R.array.countries);
        boolean isCountryNotFound = true;
        // The loop never stops early, so if the location matches several entries the last index
        // wins. For example, countries [A, B, C] with location "B" stores 1.
        for (int i = 0; i < countries.length; i++) {
            if (countries[i].equals(myProfile.getLocation())) {
                Preferences.setLocation(i);
                isCountryNotFound = false;
            }
        }
        // unknown country falls back to the first entry
        if (isCountryNotFound)
            Preferences.setLocation(0);
    }

}
