/*
 * Walks the account screens end to end against the StubServer that AppTestCase starts before each
 * test: sign-up with server-side field checks, log-in, restoring the session from the splash
 * screen, and password reset. Each test drives the views through AppTestCase helpers and waits for
 * background answers with waitFor. It then checks both the screen started next and what the server
 * and Preferences hold afterwards.
 */
package com.raltatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.raltatro.gui.activities.LoginActivity;
import com.raltatro.gui.activities.MainActivity;
import com.raltatro.gui.activities.MyProfileActivity;
import com.raltatro.gui.activities.RegistrationActivity;
import com.raltatro.gui.activities.ResetActivity;
import com.raltatro.gui.activities.SplashActivity;
import com.raltatro.gui.components.ProfileItemView;
import com.raltatro.server.StubServer;
import com.raltatro.util.Preferences;

import java.time.Duration;
import java.util.Calendar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class AccountsTest extends AppTestCase {

    /**
     * Sets the text, then calls the field's focus listener with hasFocus false. This starts the
     * screen's check of that field without moving real focus.
     */
    private static void leaveField(ProfileItemView field, String text) {
        field.getEditField().setText(text);
        field.getEditField().getOnFocusChangeListener().onFocusChange(field.getEditField(), false);
    }

    /**
     * Opens the date dialog from the birthday view, sets 7 March of the given year and confirms;
     * idling the main looper then runs what the confirm posts.
     */
    private static void pickBirthday(RegistrationActivity screen, int year) {
        click(screen, R.id.act_registration_birthday);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.getDatePicker().updateDate(year, Calendar.MARCH, 7);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void signUpChecksFieldsWithTheServerAndOpensMyProfile() throws Exception {
        // Puts a user named "taken" on the server so the name check below is refused.
        registerOnServer("taken", "secret", "1990-01-01");
        RegistrationActivity screen = next(clickOn(mainScreen(), R.id.but_register), RegistrationActivity.class);
        ProfileItemView userName = (ProfileItemView) screen.findViewById(R.id.act_registration_user_name);
        ProfileItemView email = (ProfileItemView) screen.findViewById(R.id.act_registration_email);

        // An empty name fails locally, so the error is there at once without waiting.
        leaveField(userName, "");
        assertNotNull(userName.getEditField().getError());
        leaveField(userName, "taken");
        // The error alone isn't enough; waiting also for the progress bar to hide makes sure the
        // server's answer has been handled.
        waitFor(() -> userName.getEditField().getError() != null && userName.getProgressBar().getVisibility() == View.GONE);
        assertEquals("This user name is already taken", userName.getEditField().getError().toString());
        leaveField(userName, "anna");
        // The check-mark image appears once the server accepts the name.
        waitFor(() -> userName.getImageView().getVisibility() == View.VISIBLE);
        assertNull(userName.getEditField().getError());
        leaveField(email, "anna@example.com");
        waitFor(() -> email.getImageView().getVisibility() == View.VISIBLE);

        // Without a password, sign-up stops with an error on the password field and starts no
        // screen.
        click(screen, R.id.act_registration_but_registrate);
        assertNotNull(((EditText) screen.findViewById(R.id.act_registration_choose_password)).getError());
        assertNull(shadowOf(screen).getNextStartedActivity());

        type(screen, R.id.act_registration_choose_password, "pw1");
        EditText retype = (EditText) screen.findViewById(R.id.act_registration_retype_password);
        retype.setText("pw1");
        // Moving focus from the retype field to the city field makes the screen compare the two
        // passwords; equal ones show the OK mark.
        retype.requestFocus();
        screen.findViewById(R.id.act_registration_city).requestFocus();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.profile_item_but_ok_pass).getVisibility());

        // A birthday ten years back is under 18. The warning is closed with its neutral button,
        // and the date field stays empty.
        pickBirthday(screen, Calendar.getInstance().get(Calendar.YEAR) - 10);
        AlertDialog warning = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(shadowOf(warning).getMessage().toString().contains("18 years or older"));
        warning.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        assertEquals("", ((TextView) screen.findViewById(R.id.act_registration_birthday)).getText().toString());
        pickBirthday(screen, 1990);
        assertEquals("Mar 07, 1990", ((TextView) screen.findViewById(R.id.act_registration_birthday)).getText().toString());

        ((Spinner) screen.findViewById(R.id.spinner_location)).setSelection(2);
        ((Spinner) screen.findViewById(R.id.spinner_ethnicity)).setSelection(3);
        type(screen, R.id.act_registration_city, "Paris");
        type(screen, R.id.act_registration_looking, "friends");
        type(screen, R.id.act_registration_about, "I like films");
        click(screen, R.id.act_registration_but_registrate);

        MyProfileActivity profile = next(screen, MyProfileActivity.class);
        StubServer.User anna = server.user("anna");
        // Location position 2 must reach the server as France and ethnicity position 3 as 3. The
        // profile id and token kept in Preferences must match what the server issued.
        assertEquals("1990-03-07", anna.birthday);
        assertEquals("France", anna.country);
        assertEquals(3, anna.ethnicity);
        assertEquals(anna.PI, Preferences.getProfileId());
        assertTrue(server.tokens.containsKey(Preferences.getToken()));
        assertEquals("anna", ((TextView) profile.findViewById(R.id.act_myprofile_name)).getText().toString());
        assertEquals("Paris", ((TextView) profile.findViewById(R.id.act_myprofile_city)).getText().toString());
        assertEquals(2, ((Spinner) profile.findViewById(R.id.spinner_location)).getSelectedItemPosition());
    }

    @Test
    public void logInRefusesEmptyFieldsAndAWrongPasswordThenOpensMyProfile() throws Exception {
        StubServer.User bob = registerOnServer("bob", "secret", "1985-12-24");
        // Spain and ethnicity 4 are set on the server to check how the log-in answer is copied
        // into Preferences.
        bob.country = "Spain";
        bob.ethnicity = 4;
        LoginActivity login = next(clickOn(mainScreen(), R.id.but_log_in), LoginActivity.class);

        // An empty form is refused locally with an error on the name field.
        click(login, R.id.act_login_but_sign_in);
        assertNotNull(((EditText) login.findViewById(R.id.act_login_name)).getError());

        type(login, R.id.act_login_name, "bob");
        type(login, R.id.act_login_password, "wrong");
        click(login, R.id.act_login_but_sign_in);
        // Once the progress view hides, the refusal has been handled, and no token may have been
        // issued.
        waitFor(() -> login.findViewById(R.id.act_login_progress).getVisibility() == View.GONE);
        assertEquals("Wrong user name or password", lastToast());
        assertNull(shadowOf(login).getNextStartedActivity());
        assertTrue(server.tokens.isEmpty());

        type(login, R.id.act_login_password, "secret");
        click(login, R.id.act_login_but_sign_in);
        MyProfileActivity profile = next(login, MyProfileActivity.class);
        assertTrue(login.isFinishing());
        assertEquals(bob.PI, Preferences.getProfileId());
        assertEquals("1985-12-24", Preferences.getBirthday());
        // Country Spain arrives as location 5, while ethnicity is stored as the string "4".
        assertEquals(5, Preferences.getLocation());
        assertEquals("4", Preferences.getEthnicity());
        // The stored 1985-12-24 is shown on the profile as "Dec 24, 1985".
        assertEquals("Dec 24, 1985", ((TextView) profile.findViewById(R.id.act_myprofile_birthday)).getText().toString());
        assertEquals("bob", Preferences.getLastUser());
    }

    @Test
    public void splashRestoresTheStoredSessionOrSendsBackToLogIn() throws Exception {
        registerOnServer("carol", "pw", "1992-05-05");
        logIn("carol", "pw");
        // With the server's tokens cleared, only what the app stored locally remains. Reaching my
        // profile below therefore means the splash logged in again and got exactly one new token.
        server.tokens.clear();

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Advances the clock by the splash delay so its delayed start runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(SplashActivity.DELAY));
        next(splash, MyProfileActivity.class);
        assertEquals(1, server.tokens.size());

        // With the password changed, the stored log-in fails: the splash must fall back to the
        // log-in screen, toast the refusal and close its wait dialog.
        server.user("carol").password = "changed";
        SplashActivity again = Robolectric.buildActivity(SplashActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(SplashActivity.DELAY));
        next(again, LoginActivity.class);
        assertEquals("Wrong user name or password", lastToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        server.user("carol").password = "pw";
        // Log-in succeeds but the profile request is refused with "500"; the splash then toasts
        // the refusal, closes its dialog and starts nothing.
        server.refusals.put("my_profile_details", "500");
        SplashActivity third = Robolectric.buildActivity(SplashActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(SplashActivity.DELAY));
        waitFor(() -> "Refused: my_profile_details".equals(lastToast()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertNull(shadowOf(third).getNextStartedActivity());
    }

    @Test
    public void resetPasswordChecksTheEmailAndAsksTheServer() throws Exception {
        registerOnServer("dave", "pw", "1980-01-01");
        ResetActivity reset = next(clickOn(mainScreen(), R.id.but_forgot_password), ResetActivity.class);

        // An empty address and a malformed one are both rejected before any request, each with its
        // own toast.
        click(reset, R.id.act_reset_but_reset_password);
        assertEquals("Please, enter your email.", lastToast());
        type(reset, R.id.act_reset_mail_et, "not-an-email");
        click(reset, R.id.act_reset_but_reset_password);
        assertEquals(reset.getString(R.string.act_reset_not_valid_email), lastToast());

        // An address the server doesn't know gets the retry toast and no screen change.
        type(reset, R.id.act_reset_mail_et, "nobody@example.com");
        click(reset, R.id.act_reset_but_reset_password);
        waitFor(() -> "Please, retry reset password.".equals(lastToast()));
        assertNull(shadowOf(reset).getNextStartedActivity());

        type(reset, R.id.act_reset_mail_et, "dave@example.com");
        click(reset, R.id.act_reset_but_reset_password);
        next(reset, MainActivity.class);
        assertEquals("Your password has been sent to your email.", lastToast());
    }
}
