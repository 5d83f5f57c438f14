/*
 * Starts the app the way the launcher does under Robolectric and checks the first screens. The
 * splash screen points the AQuery cache at the app's external data directory, waits
 * SplashActivity.DELAY, then opens the main screen and finishes. The main screen stores a push id,
 * shows the version, asks for the licence only on the first launch, and opens the log-in,
 * registration and reset screens. startFromLauncher is shared by every test.
 */
package com.raltatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.raltatro.gui.activities.LoginActivity;
import com.raltatro.gui.activities.MainActivity;
import com.raltatro.gui.activities.RegistrationActivity;
import com.raltatro.gui.activities.ResetActivity;
import com.raltatro.gui.activities.SplashActivity;
import com.androidquery.util.AQUtility;
import com.raltatro.util.AppUtil;
import com.raltatro.util.Preferences;

import java.io.File;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private MainActivity startFromLauncher() {
        // Set before the splash is built, so the splash sees external storage as available when it
        // starts.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.raltatro");
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        // Nothing may start during setup; the next screen comes only after the delay below.
        assertNull(shadowOf(splash).getNextStartedActivity());
        assertEquals(new File(AppUtil.getAppExternalDataDirectory()), AQUtility.getCacheDir(splash));
        // Advancing the paused main looper by exactly DELAY runs the splash's delayed step, which
        // must start MainActivity and finish the splash.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(SplashActivity.DELAY));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
        // The main screen is built from the very intent the splash sent, so whatever that intent
        // carries reaches it.
        return Robolectric.buildActivity(MainActivity.class, next).setup().get();
    }

    @Test
    public void launcherOpensMainScreenWhichRegistersForPushAndAsksForTheLicenceOnce() {
        MainActivity main = startFromLauncher();
        // Creating the main screen must already have stored a push id; only its fixed prefix is
        // compared.
        assertTrue(Preferences.getPushId().startsWith("STUB_PUSH_EMULATOR_"));
        assertEquals("1.0", ((TextView) main.findViewById(R.id.version)).getText().toString());

        AlertDialog eula = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(eula.isShowing());
        eula.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The click's effects are posted to the main looper, so it is idled before checking that
        // the dialog closed and the app stays open.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(eula.isShowing());
        assertFalse(main.isFinishing());

        // After this reset, getLatestDialog stays null unless the second launch shows a dialog,
        // which proves the acceptance is remembered across launches.
        ShadowDialog.reset();
        startFromLauncher();
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void decliningTheLicenceClosesTheApp() {
        MainActivity main = startFromLauncher();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Declining must finish the main screen once the posted click work has run.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.isFinishing());
    }

    @Test
    public void mainButtonsOpenLogInRegistrationAndReset() {
        MainActivity main = startFromLauncher();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        int[] buttons = {R.id.but_log_in, R.id.but_register, R.id.but_forgot_password};
        Class<?>[] screens = {LoginActivity.class, RegistrationActivity.class, ResetActivity.class};
        // buttons and screens are paired by index. getNextStartedActivity also takes the intent
        // off Robolectric's queue, so each pass sees only the start caused by its own click.
        for (int i = 0; i < buttons.length; i++) {
            main.findViewById(buttons[i]).performClick();
            assertEquals(screens[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }
    }
}
