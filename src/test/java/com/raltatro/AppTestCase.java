/*
 * Base for the Robolectric tests. Each test gets a new StubServer before it runs, and the helpers
 * drive screens as a user would: clicking, typing, tapping and opening menu entries. waitFor
 * awaits background requests, and next follows screen changes by taking the intent an activity
 * started and building the target from it. Dialogs, toasts and the network state are read or set
 * through Robolectric shadows.
 */
package com.raltatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.view.ViewGroup;
import android.widget.TextView;

import com.raltatro.gui.AbstractFragmentActivity;
import com.raltatro.gui.activities.LoginActivity;
import com.raltatro.gui.activities.MainActivity;
import com.raltatro.gui.activities.MyProfileActivity;
import com.raltatro.server.StubServer;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/**
 * Runs each test against a fresh stand-in server, and drives screens as a user would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    /**
     * Replaced before every test, so users and tokens never carry over between tests.
     */
    protected StubServer server;

    @Before
    public void startServer() throws Exception {
        server = StubServer.start();
    }

    /** Idles the main looper until the condition holds, as the app's background requests answer. */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        // Allows fifteen seconds of real time. Each round idles the main looper so answers posted
        // from background threads are delivered, then sleeps 10 ms so those threads can work.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            // Fails the test with "timed out" instead of looping forever.
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    protected static <T extends Activity> T start(Class<T> screen, Intent intent) {
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Waits until the activity starts the next screen, checks which one and starts it. */
    protected static <T extends Activity> T next(Activity from, final Class<T> screen) throws Exception {
        // A one-element array lets the lambda keep the intent it found, since a lambda can only
        // capture effectively final locals.
        final Intent[] started = new Intent[1];
        // getNextStartedActivity removes the intent it returns, so each started screen is seen by
        // one call only.
        waitFor(() -> (started[0] = shadowOf(from).getNextStartedActivity()) != null);
        assertEquals(screen.getName(), started[0].getComponent().getClassName());
        // The target is built with the captured intent so it gets the same extras.
        return start(screen, started[0]);
    }

    /** The main screen with the licence accepted. */
    protected static MainActivity mainScreen() {
        // Building the screen shows the licence dialog, and the positive button of the latest
        // dialog accepts it; idling then runs what the acceptance posts.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    protected static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    protected static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        // performClick returns false when no click listener ran, which fails the test here.
        assertTrue(view.performClick());
    }

    /** A finger's tap on the middle of the view, as the screen hands it to the view's parent. */
    protected static void tap(View view) {
        // getLeft and getTop are in the parent's coordinates, which is why the events go to the
        // parent: a view at left 20 with width 100 gets x 70.
        float x = view.getLeft() + view.getWidth() / 2f;
        float y = view.getTop() + view.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        ViewGroup parent = (ViewGroup) view.getParent();
        parent.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // The up event follows the down by 50 ms, so the pair reads as a tap.
        parent.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static byte[] jpeg(int width, int height) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A blank bitmap of the given size, compressed at quality 90, gives the picture bytes the
        // tests need.
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    protected static String lastToast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** Signs a user up on the server directly, as another device would. */
    protected StubServer.User registerOnServer(String username, String password, String birthday) {
        StubServer.User user = new StubServer.User();
        // Ids count up from 100 by the users already stored, so the first is "100" and the second
        // "101".
        user.PI = String.valueOf(100 + server.users.size());
        user.username = username;
        user.password = password;
        // Each user's email is its name at example.com, which the reset test relies on.
        user.email = username + "@example.com";
        user.birthday = birthday;
        user.country = "Canada";
        user.city = "Toronto";
        user.looking = "friends";
        user.about = "about " + username;
        server.users.put(user.PI, user);
        return user;
    }

    /** Logs in from the main screen and returns my profile screen. */
    protected MyProfileActivity logIn(String username, String password) throws Exception {
        LoginActivity login = next(clickOn(mainScreen(), R.id.but_log_in), LoginActivity.class);
        type(login, R.id.act_login_name, username);
        type(login, R.id.act_login_password, password);
        click(login, R.id.act_login_but_sign_in);
        return next(login, MyProfileActivity.class);
    }

    /** The sliding menu's list. */
    protected static View menu(Activity screen) {
        return screen.findViewById(R.id.sl_menu_lv);
    }

    protected static void settle() {
        // Advances the looper clock by one second so posts delayed up to that long run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    protected static void pressHome(AbstractFragmentActivity screen) {
        // Hands the home item to the screen, as the action bar does when its home button is
        // pressed.
        screen.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(android.R.id.home));
        settle();
    }

    protected static void clickEntry(Activity screen, int position) {
        ListView list = (ListView) menu(screen);
        // performItemClick needs a row view, so one is built from the adapter; the position also
        // serves as the row id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        settle();
    }

    /** Opens the screen of a sliding menu entry from this screen. */
    protected static <T extends Activity> T openFromMenu(AbstractFragmentActivity screen, int position, Class<T> target) throws Exception {
        // Home is pressed before the entry is clicked, and next then checks which screen that
        // entry started.
        pressHome(screen);
        clickEntry(screen, position);
        return next(screen, target);
    }

    /** The action bar item with this title, as the action bar shows it. */
    protected static View actionItem(Activity activity, String title) {
        View item = find(activity.getWindow().getDecorView(), title);
        assertTrue("no action item " + title, item != null);
        return item;
    }

    private static View find(View view, String description) {
        // Items are matched by content description, which is how the title is found.
        if (description.contentEquals(String.valueOf(view.getContentDescription()))) {
            return view;
        }
        if (view instanceof ViewGroup) {
            // Depth first, children in order; the first match wins.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), description);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The drawable resource an action bar item shows. */
    protected static int iconOf(View actionItem) {
        // Index 0 is the left compound drawable, and its shadow gives the resource it was created
        // from.
        return shadowOf(((TextView) actionItem).getCompoundDrawables()[0]).getCreatedFromResId();
    }

    /** Takes the device's network away, or gives it back. */
    protected static void online(boolean connected) {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, AppUtil.hasInternetConnection reports offline; connected gives a
        // Wi-Fi network in the CONNECTED state.
        shadowOf(manager).setActiveNetworkInfo(connected ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    /** Waits until the screen's wait dialog, the last dialog shown, is closed. */
    protected static void waitForTheWaitToEnd() throws Exception {
        // Relies on the wait dialog being the last dialog shown.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
    }

    protected static <T extends Activity> T clickOn(T activity, int id) {
        click(activity, id);
        // Returns the same activity, so the click can feed straight into next.
        return activity;
    }
}
