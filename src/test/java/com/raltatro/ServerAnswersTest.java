/*
 * Checks what the screens do when the server refuses, by changing the server's state between UI
 * steps. An emptied token map must log the user out. A sign-up must stay on its form with a toast
 * when the name is taken meanwhile, or when the profile fetch that follows gets no answer or is
 * refused. filledSignUp is shared by the sign-up tests and runs before the click that sends the
 * form.
 */
package com.raltatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import com.raltatro.gui.activities.LoginActivity;
import com.raltatro.gui.activities.MyProfileActivity;
import com.raltatro.gui.activities.RegistrationActivity;
import com.raltatro.gui.components.ProfileItemView;
import com.raltatro.util.Preferences;

import org.junit.Test;

/** How the screens answer the server's refusals. */
public class ServerAnswersTest extends AppTestCase {

    @Test
    public void anExpiredSessionLogsOutAndOpensLogIn() throws Exception {
        registerOnServer("ivan", "pw", "1990-01-01");
        MyProfileActivity profile = logIn("ivan", "pw");
        // Dropping every token means the next call carries a token the server no longer knows,
        // which the test expects to be answered as an expired session.
        server.tokens.clear();
        type(profile, R.id.act_myprofile_retype_password, "pw");
        click(profile, R.id.but_update);
        next(profile, LoginActivity.class);
        assertEquals("Your session has expired, please log in again", lastToast());
        // The remembered user name must be emptied by that forced logout.
        assertEquals("", Preferences.getLastUser());
    }

    private static RegistrationActivity filledSignUp(String name) throws Exception {
        RegistrationActivity screen = next(clickOn(mainScreen(), R.id.but_register), RegistrationActivity.class);
        ((ProfileItemView) screen.findViewById(R.id.act_registration_user_name)).setText(name);
        ((ProfileItemView) screen.findViewById(R.id.act_registration_email)).setText(name + "@example.com");
        type(screen, R.id.act_registration_choose_password, "pw");
        type(screen, R.id.act_registration_retype_password, "pw");
        type(screen, R.id.act_registration_birthday, "Jan 01, 1990");
        type(screen, R.id.act_registration_looking, "friends");
        type(screen, R.id.act_registration_about, "me");
        return screen;
    }

    @Test
    public void signUpWithANameTakenMeanwhileShowsTheServerMessageAndStays() throws Exception {
        RegistrationActivity screen = filledSignUp("julia");
        // The same name is registered directly on the server after the form is filled but before
        // it is sent, so only the server can refuse it.
        registerOnServer("julia", "other", "1991-01-01");
        click(screen, R.id.act_registration_but_registrate);
        // Waited for because the answer comes after the click returns. The expected text is the
        // server's own message for a taken name, not one of the app's strings.
        waitFor(() -> "This user name or email is already taken".equals(lastToast()));
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void signUpWhoseNewProfileCannotBeFetchedSaysWhyAndStays() throws Exception {
        // Only the follow-up profile fetch goes unanswered, so registration itself succeeds. The
        // screen must then report the closed connection with its generic server error.
        server.unanswered.add("my_profile_details");
        RegistrationActivity screen = filledSignUp("kim");
        click(screen, R.id.act_registration_but_registrate);
        waitFor(() -> screen.getString(R.string.error_server).equals(lastToast()));
        waitForTheWaitToEnd();

        server.unanswered.clear();
        // Now the fetch is answered, but with code 500, so the toast must carry the server's own
        // message. A new name is used because kim was already registered by the first attempt.
        server.refusals.put("my_profile_details", "500");
        RegistrationActivity again = filledSignUp("lee");
        click(again, R.id.act_registration_but_registrate);
        waitFor(() -> "Refused: my_profile_details".equals(lastToast()));
        waitForTheWaitToEnd();
        assertNull(shadowOf(again).getNextStartedActivity());
    }
}
