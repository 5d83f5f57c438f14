/*
 * Builds and submits the new-user sign-up form, then prepares the local session before opening the
 * user's own profile. A tap on the register button starts a fixed chain: validateUserFields,
 * validatePassword, sendSignUpRequest, registrationListener, sendRequestGetMyProfileInfo and
 * finally openActivity. Each step either hands on to the next or stops with an error and dismisses
 * the shared progressDialog. The birthday comes from a date dialog: onCreateDialog stores
 * currentCalendar, onBirthdayChosen checks the 18-year rule against it, and changeFormatServerDate
 * fills serverBirthday, which both the request and Preferences later read.
 */
package com.raltatro.gui.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;
import com.raltatro.R;
import com.raltatro.gui.AbstractFragmentActivity;
import com.raltatro.gui.components.DatePickerDialog;
import com.raltatro.gui.components.ProfileItemView;
import com.raltatro.helpers.ApiManager;
import com.raltatro.helpers.ProfileItemOnFocusListener;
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
import com.raltatro.util.ContactsDataStorage;
import com.raltatro.util.L;
import com.raltatro.util.Preferences;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**Registration of new users.*/
public class RegistrationActivity extends AbstractFragmentActivity {

    /**
     * Threshold for zero padding in changeFormatServerDate: a month or day below 10 gets a literal
     * "0" in front, so month 3 becomes "03" while 11 stays "11".
     */
    private static final int DATE_IS_TWO_DIGIT = 10;
    /** Id of our dialog box */
    private static final int DIALOG_DATE = 1;
    /** Birthday in the server format, example 1983-01-01*/
    private String serverBirthday;
    /** Current date, used to check that the user is at least 18 years old*/
    Calendar currentCalendar;
    private EditText about;
    private ImageView okayImageView;
    private TextView birthday;
    private EditText city;
    private EditText looking;
    private EditText password, retypePassword;
    /**
     * Compound views that wrap an edit field and a check image; the form reads their text through
     * getText() and hides their image when validation finds them empty.
     */
    private ProfileItemView email, userName;
    /**User name and email fields used for registration on server*/
    EditText userNameEditText, emailEditText;
    private ProgressDialog progressDialog;
    private Spinner ethnicitySpinner, locationSpinner;
    private String selected;

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The layout must be set before initUI, because every findViewById there looks up views in
        // act_registration.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_registration);
        initUI();
    }

    protected void initUI() {
        updateMenu(R.string.ab_registration_title, SLIDING_MENU_PROFILE);
        progressDialog = AppUtil.getProgressDialog(this, R.string.dialog_please_wait);
        userName = (ProfileItemView) findViewById(R.id.act_registration_user_name);
        email = (ProfileItemView) findViewById(R.id.act_registration_email);
        password = (EditText) findViewById(R.id.act_registration_choose_password);
        retypePassword = (EditText) findViewById(R.id.act_registration_retype_password);
        birthday = (TextView) findViewById(R.id.act_registration_birthday);
        ethnicitySpinner = (Spinner) findViewById(R.id.spinner_ethnicity);
        locationSpinner = (Spinner) findViewById(R.id.spinner_location);
        city = (EditText) findViewById(R.id.act_registration_city);
        looking = (EditText) findViewById(R.id.act_registration_looking);
        about = (EditText) findViewById(R.id.act_registration_about);
        okayImageView = (ImageView) findViewById(R.id.profile_item_but_ok_pass);

        // The inner edit fields of the two ProfileItemViews are kept so they can get focus
        // listeners and join the ValidatorFields list like the plain EditTexts.
        userNameEditText = userName.getEditField();
        emailEditText = email.getEditField();
        userNameEditText.setOnFocusChangeListener(new ProfileItemOnFocusListener(userName));
        emailEditText.setOnFocusChangeListener(new ProfileItemOnFocusListener(email));
        // Only the retype field gets the equality check, so the match is re-evaluated whenever
        // focus enters or leaves it.
        retypePassword.setOnFocusChangeListener(equalPasswordListener);
        ethnicitySpinner.setOnItemSelectedListener(etnicitySelectedListener);
        locationSpinner.setOnItemSelectedListener(locationSelectedListener);
    }

    View.OnFocusChangeListener equalPasswordListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View view, boolean hasFocus) {
            // Runs on every focus change of the retype field, gaining or losing, so an empty first
            // password is flagged as soon as the user touches the second field.
            if (password.getText().toString().equals("")) {
                password.setError(AppUtil.getStringRes(R.string.error_empty_field));
            } else {
                password.setError(null);
            }
            if (!hasFocus) {
                // Mismatch is tested before emptiness, so password "abc" with an empty retype
                // shows the wrong-password error, while two empty fields are equal and fall
                // through to the empty-field error.
                if (!password.getText().toString().equals(retypePassword.getText().toString())) {
                    retypePassword.setError(AppUtil.getStringRes(R.string.error_profile_wrong_password));
                    okayImageView.setVisibility(View.INVISIBLE);
                } else if (retypePassword.getText().toString().equals("")) {
                    retypePassword.setError(AppUtil.getStringRes(R.string.error_empty_field));
                    okayImageView.setVisibility(View.INVISIBLE);
                } else {
                    retypePassword.setError(null);
                    // The okay image appears only when both fields are non-empty and identical;
                    // every other branch hides it.
                    okayImageView.setVisibility(View.VISIBLE);
                }
            }
        }
    };

    AdapterView.OnItemSelectedListener etnicitySelectedListener = new AdapterView.OnItemSelectedListener() {
        // Each selection restyles child 0 of the spinner, the view showing the current choice, to
        // white 18-size text; the same code is used for the location spinner.
        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
            ((TextView) parent.getChildAt(0)).setTextColor(AppUtil.getColorRes(R.color.white_color));
            ((TextView) parent.getChildAt(0)).setTextSize(18);
        }

        // With nothing selected the spinner falls back to showing the ethnicity prompt.
        public void onNothingSelected(AdapterView<?> parent) {
            ethnicitySpinner.setPrompt(getString(R.string.act_profile_ethnicity));
        }
    };

    AdapterView.OnItemSelectedListener locationSelectedListener = new AdapterView.OnItemSelectedListener() {
        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
            ((TextView) parent.getChildAt(0)).setTextColor(AppUtil.getColorRes(R.color.white_color));
            ((TextView) parent.getChildAt(0)).setTextSize(18);
        }

        public void onNothingSelected(AdapterView<?> parent) {
            locationSpinner.setPrompt(getString(R.string.act_profile_location));
        }
    };

    /**
     * Entry point of the sign-up chain; nothing is sent unless validation and the password match
     * both pass.
     */
    public void onClickRegistrateButton(View v) {
        validateUserFields();
    }

    /**Check if user entered all fields.*/
    private void validateUserFields() {
        // City and the two spinners are left out of this list, so they are never checked for
        // emptiness before sign-up.
        List<TextView> validateViews = new ArrayList<TextView>();
        validateViews.add(userNameEditText);
        validateViews.add(emailEditText);
        validateViews.add(password);
        validateViews.add(retypePassword);
        validateViews.add(birthday);
        validateViews.add(looking);
        validateViews.add(about);

        // An empty user name or email hides its check image so no stale tick stays beside a field
        // that failed.
        if (userName.getText().isEmpty()) {
            userName.getImageView().setVisibility(View.INVISIBLE);
        }
        if (email.getText().isEmpty()) {
            email.getImageView().setVisibility(View.INVISIBLE);
        }
        ValidatorFields validator = new ValidatorFields(validateViews);
        validator.validateFields();
        // isEmptyFields is read after validateFields has run over the list; only a complete form
        // goes on to the password comparison.
        if (!validator.isEmptyFields()) {
            validatePassword();
        }
    }

    private void validatePassword() {
        String passwordText = password.getText().toString();
        String retypePasswordText = retypePassword.getText().toString();

        // The password match is checked again here because the focus listener only runs when the
        // retype field changes focus and may not have run.
        if (!passwordText.equals(retypePasswordText)) {
            retypePassword.setError(AppUtil.getStringRes(R.string.error_profile_wrong_password));
            AppUtil.dismissProgressDialog(progressDialog);
        } else {
            sendSignUpRequest();
        }
    }

    /**If Internet connection doesn't work - write a message*/
    private void sendSignUpRequest() {
        if (!AppUtil.hasInternetConnection()) {
            L.d(R.string.error_internet_connection);
            AppUtil.showShortToast(R.string.error_internet_connection);
            AppUtil.dismissProgressDialog(progressDialog);
        } else {
            // The progress dialog shown here stays up until a later failure branch or openActivity
            // dismisses it.
            AppUtil.showProgressDialog(progressDialog);
            ProfileRequest request = new ProfileRequest();
            request.setUserName(userName.getText());
            request.setPassword(password.getText().toString());
            request.setEmail(email.getText());
            // The birthday view only receives text in onBirthdayChosen, which also sets
            // serverBirthday in yyyy-MM-dd form, so a form that passed validation normally carries
            // a formatted birthday here.
            request.setBirthday(serverBirthday);
            // Ethnicity is sent as the spinner's position index, while the country is sent as the
            // selected item's text.
            request.setEthnicity(ethnicitySpinner.getSelectedItemPosition());
            request.setCountry(locationSpinner.getSelectedItem().toString());
            request.setCity(city.getText().toString());
            request.setLooking(looking.getText().toString());
            request.setAbout(about.getText().toString());
            request.setDeviceId(AppUtil.getUniqueDeviceId());

            ApiManager apiManager = new ApiManager(request, registrationListener);
            apiManager.signUp(this);
        }
    }

    ResponseListener registrationListener = new ResponseListener() {
        @Override
        public void onTaskComplete(Response result) {

            // Error handling is layered: a null result, then HTTP 500, then a missing
            // ServerStatus, then a status code other than 200, each showing its own message and
            // closing the progress dialog.
            if (result == null) {
                AppUtil.showLongToast(R.string.error_server);
                AppUtil.dismissProgressDialog(progressDialog);
            } else {
                /*handled HTTP error*/

                int serverResponseCode = result.getHttpStatus();
                switch (serverResponseCode) {
                    case ServerHttpCode.INTERNAL_SERVER_ERROR:
                        AppUtil.showLongToast(AppUtil.getStringRes(R.string.error_500));
                        AppUtil.dismissProgressDialog(progressDialog);
                        break;

                    default:
						/*handled server error*/

                        ServerStatus status = result.getServerStatus();
                        if (result.getServerStatus() == null) {
                            AppUtil.showLongToast(R.string.error_server);
                            AppUtil.dismissProgressDialog(progressDialog);
                            break;
                        }
                        // The server status code is a string and is parsed before comparing with
                        // 200; success means the result is read as a SignResponse to get the
                        // token.
                        if (Integer.parseInt(status.getCode()) == 200) {
                            // The token is written to Preferences before the profile request is
                            // issued, so it is in place when that second call runs.
                            Preferences.setToken(((SignResponse) result).getToken());
                            AppUtil.showShortToast("Registration completed successfully");
                            sendRequestGetMyProfileInfo();
                        } else {
                            AppUtil.showLongToast(status.getMessage());
                            AppUtil.dismissProgressDialog(progressDialog);
                        }
                        break;
                }

            }
        }

        @Override
        public void onTaskCancelled() {

        }
    };

    /**
     * Second request of the chain, built with an empty Request; a 200 status is read as a
     * ProfileInfoResponse and handed to openActivity, anything else ends the chain with a message.
     */
    private void sendRequestGetMyProfileInfo() {
        Request request = new Request();
        ApiManager apiManager = new ApiManager(request, new ResponseListener() {
            @Override
            public void onTaskComplete(Response response) {
                if (response == null || response.getServerStatus() == null) {
                    AppUtil.showLongToast(R.string.error_server);
                    AppUtil.dismissProgressDialog(progressDialog);
                } else if (Integer.parseInt(response.getServerStatus().getCode()) == 200) {
                    openActivity((ProfileInfoResponse) response);
                } else {
                    AppUtil.showLongToast(response.getServerStatus().getMessage());
                    AppUtil.dismissProgressDialog(progressDialog);
                }
            }

            @Override
            public void onTaskCancelled() {
            }
        });
        apiManager.getMyProfileDetails();
    }

    private void openActivity(ProfileInfoResponse userProfile) {
        // Dismisses the progress dialog that has stayed open since sendSignUpRequest, then copies
        // the form values and the server's profile id and pictures into Preferences so the next
        // screen starts from stored data.
        AppUtil.dismissProgressDialog(progressDialog);
        Preferences.setProfileId(userProfile.getProfileID());
        Preferences.setMessagesCount(0);
        Preferences.setUserName(userName.getText());
        Preferences.setEmail(email.getText());
        Preferences.setBirthday(serverBirthday);
        // Locally the ethnicity is kept as the string of its position and the location as its
        // position, unlike the request, which sent the country text.
        Preferences.setEthnicity(String.valueOf(ethnicitySpinner.getSelectedItemPosition()));
        Preferences.setLocation(locationSpinner.getSelectedItemPosition());
        Preferences.setCity(city.getText().toString());
        Preferences.setLooking(looking.getText().toString());
        Preferences.setAbout(about.getText().toString());
        Preferences.setArrayPictures(userProfile.getPictures());
        Preferences.setUserPassword(password.getText().toString());
        // Resets the message count to 0 and the cached dialogs to an empty list so no conversation
        // data is carried into the new account.
        ContactsDataStorage.getInstance().setDialogs(new ArrayList<>());

        startActivity(new Intent(RegistrationActivity.this, MyProfileActivity.class));
        // Finishing removes the registration screen from the back stack once the profile screen
        // opens.
        finish();
    }

    /**
     * Will be called via the onClick attribute of the selected button in the
     * layout xml file
     */
    @SuppressWarnings("deprecation")
    public void onClick(View view) {
        // Uses the managed dialog mechanism; the dialog for DIALOG_DATE is built in
        // onCreateDialog.
        showDialog(DIALOG_DATE);
    }

    @SuppressWarnings("deprecation")
    @Override
    protected Dialog onCreateDialog(int id) {
        // currentCalendar is refreshed whenever the dialog is created; onBirthdayChosen relies on
        // it, so a birthday can only be chosen after this has run.
        currentCalendar = Calendar.getInstance();
        final int currentYear = currentCalendar.get(Calendar.YEAR);
        final int currentMonth = currentCalendar.get(Calendar.MONTH);
        final int currentDayOfMonth = currentCalendar.get(Calendar.DAY_OF_MONTH);
        Dialog dialog = null;

        switch (id) {
            case DIALOG_DATE:
                // The picker opens at today's date and is given no date-set listener; the chosen
                // date is read from the picker when the OK button is pressed.
                final DatePickerDialog picker = new DatePickerDialog(this,
                        null, currentYear, currentMonth, currentDayOfMonth);
                dialog = picker;
                picker.setCancelable(true);
                picker.setCanceledOnTouchOutside(true);

                picker.setButton(DialogInterface.BUTTON_POSITIVE, "OK",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                /* Perform action when the button is clicked */
                                DatePicker dp = picker.getDatePicker();
                                // DatePicker months are zero-based, as Calendar months are, so
                                // they pass straight into Calendar.set and are only shifted by one
                                // for the server string.
                                onBirthdayChosen(dp.getYear(), dp.getMonth(),
                                        dp.getDayOfMonth());
                            }
                        });

                picker.show();
                break;
            default:
                // Any other id is left to the superclass.
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /** Accepts the chosen birthday only if the user is at least 18 years old,
        otherwise shows a warning */
    private void onBirthdayChosen(int year, int monthOfYear, int dayOfMonth) {
        // userCalendar keeps the current time of day and only its date fields are replaced, so it
        // is compared with a reference carrying the dialog's creation time.
        Calendar userCalendar = Calendar.getInstance();
        userCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
        userCalendar.set(Calendar.MONTH, monthOfYear);
        userCalendar.set(Calendar.YEAR, year);
        Date userDate = userCalendar.getTime();
        // getTime returns a separate Date, so moving it back 18 years leaves currentCalendar
        // itself unchanged.
        Date minUserDate = currentCalendar.getTime();
        minUserDate.setYear(minUserDate.getYear() - 18);

        // Both dates are formatted to day precision, so the text shown in the birthday field is
        // also used for the same-day comparison below.
        SimpleDateFormat sdf = new SimpleDateFormat("MMM dd, yyyy");
        String newDate = sdf.format(userDate);
        String newMinDate = sdf.format(minUserDate);

        // The string check accepts a birthday exactly 18 years before today: its time of day is
        // later than the reference, so before() alone would be false even though the dates match.
        if (userDate.before(minUserDate) || newDate.equals(newMinDate)) {
            birthday.setText(newDate);
            birthday.setError(null);
            // Month is shifted to 1 to 12 for the server string; serverBirthday is only set when
            // the age check passes.
            changeFormatServerDate(year, monthOfYear + 1, dayOfMonth);
        } else {
            showWrongDateMessage();

        }
    }

    /** Shows a message if user chooses a date less than 18 years ago,
        then opens the date picker again until a correct date is entered*/
    private void showWrongDateMessage() {
        new AlertDialog.Builder(this)
                .setTitle("Warning!")
                .setMessage("Sorry. You need to be 18 years or older to register for Raltatro.")
                .setNeutralButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The OK button reopens the date dialog, so an under-age date leaves the
                        // user in the picker until an accepted date is chosen or the picker is
                        // cancelled.
                        showDialog(DIALOG_DATE);
                        dialog.dismiss();
                        dialog.cancel();
                    }
                }).show();
    }

    /** Converts the received date to the server format yyyy-MM-dd **/
    private void changeFormatServerDate(int year, int monthOfYear, int dayOfMonth) {
        // The four branches cover every combination of one- and two-digit month and day; for
        // example month 3 and day 12 take the second branch and give year-03-12.
        if ((monthOfYear < DATE_IS_TWO_DIGIT) && (dayOfMonth < DATE_IS_TWO_DIGIT)) {
            serverBirthday = String.format("%s-0%s-0%s", year, monthOfYear, dayOfMonth);
        } else if ((monthOfYear < DATE_IS_TWO_DIGIT) && (dayOfMonth >= DATE_IS_TWO_DIGIT)) {
            serverBirthday = String.format("%s-0%s-%s", year, monthOfYear, dayOfMonth);
        } else if ((monthOfYear >= DATE_IS_TWO_DIGIT) && (dayOfMonth < DATE_IS_TWO_DIGIT)) {
            serverBirthday = String.format("%s-%s-0%s", year, monthOfYear, dayOfMonth);
        } else if ((monthOfYear >= DATE_IS_TWO_DIGIT) && (dayOfMonth >= DATE_IS_TWO_DIGIT)) {
            serverBirthday = String.format("%s-%s-%s", year, monthOfYear, dayOfMonth);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean eventConsumed = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                // Home starts MainActivity but does not finish this screen, and the event is
                // reported as consumed.
                startActivity(new Intent(this, MainActivity.class));
                break;
            default:
                eventConsumed = super.onOptionsItemSelected(item);
                break;
        }
        return eventConsumed;
    }
}
