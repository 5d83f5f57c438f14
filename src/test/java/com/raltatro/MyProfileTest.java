/*
 * Drives the profile screen end to end against the StubServer held by the base class. Each test
 * registers a user, logs in to reach MyProfileActivity, acts on its views, then checks both the
 * screen and the server's copy of the user. Photo tests open a slot's menu through openPhotoMenu
 * and feed picked or captured images back as activity results; the camera path relies on the
 * MediaScanner provider below. Many results come from asynchronous requests, so the tests wait on
 * a condition rather than asserting at once. The server's refusals map turns chosen requests into
 * failures so error handling can be checked.
 */
package com.raltatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.raltatro.gui.activities.LoginActivity;
import com.raltatro.gui.activities.MyProfileActivity;
import com.raltatro.gui.components.MyGallery;
import com.raltatro.gui.components.chat.StorageChat;
import com.raltatro.helpers.ApiManager;
import com.raltatro.http.ProfileInfoResponse;
import com.raltatro.http.request.Profile;
import com.raltatro.http.response.Response;
import com.raltatro.http.response.listeners.ResponseListener;
import com.raltatro.server.StubServer;
import com.raltatro.service.LocationTrackingService;
import com.raltatro.util.ContactsDataStorage;
import com.raltatro.util.LocationProvider;
import com.raltatro.util.Preferences;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;
import java.util.Collections;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

public class MyProfileTest extends AppTestCase {

    /**
     * Registers frank with a country, ethnicity index 2, a looking-for text and a picture path in
     * gallery slot 1. It also stores a 40x30 JPEG under that path so the image can be fetched. The
     * email, city and about text that the first test expects are not set here, so they come from
     * registration itself.
     */
    private StubServer.User signedUpUser() {
        StubServer.User frank = registerOnServer("frank", "pw", "1988-02-29");
        frank.country = "Italy";
        frank.ethnicity = 2;
        frank.looking = "a walk";
        frank.pictures[1] = "/pictures/frank.jpg";
        server.pictures.put("/pictures/frank.jpg", jpeg(40, 30));
        return frank;
    }

    /**
     * Returns a TextView's current text as a String; a ClassCastException follows if the id
     * belongs to another kind of view.
     */
    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheStoredProfileRightAfterLogIn() throws Exception {
        signedUpUser();
        MyProfileActivity profile = logIn("frank", "pw");
        assertEquals("frank", text(profile, R.id.act_myprofile_name));
        assertEquals("frank@example.com", text(profile, R.id.act_myprofile_email));
        // The server's 1988-02-29 appears formatted as Feb 29, 1988, with the leap day intact.
        assertEquals("Feb 29, 1988", text(profile, R.id.act_myprofile_birthday));
        assertEquals("Toronto", text(profile, R.id.act_myprofile_city));
        assertEquals("a walk", text(profile, R.id.act_myprofile_looking_for));
        assertEquals("about frank", text(profile, R.id.act_myprofile_about));
        // The country spinner is matched by its selected item's text, the ethnicity spinner by
        // position, equal to the stored index 2.
        assertEquals("Italy", ((Spinner) profile.findViewById(R.id.spinner_location)).getSelectedItem());
        assertEquals(2, ((Spinner) profile.findViewById(R.id.spinner_ethnicity)).getSelectedItemPosition());
        MyGallery gallery = (MyGallery) profile.findViewById(R.id.coverflow);
        // The gallery always has six slots and empty ones hold an empty string, so slot 0 is ""
        // and slot 1 is the path set in signedUpUser.
        assertEquals(6, gallery.getAdapter().getCount());
        assertEquals("/pictures/frank.jpg", gallery.getAdapter().getItem(1));
        assertEquals("", gallery.getAdapter().getItem(0));
    }

    @Test
    public void updateSendsTheChangesAndRefusesIncompleteOnes() throws Exception {
        StubServer.User frank = signedUpUser();
        MyProfileActivity profile = logIn("frank", "pw");

        // Each invalid field is corrected before the next one is broken, so every click shows
        // exactly one error: first an empty looking-for text, then an empty about text, then a
        // retyped password that differs from pw.
        type(profile, R.id.act_myprofile_looking_for, "");
        click(profile, R.id.but_update);
        assertEquals(profile.getString(R.string.act_my_profile_empty_looking), lastToast());
        type(profile, R.id.act_myprofile_looking_for, "a dance");
        type(profile, R.id.act_myprofile_about, "");
        click(profile, R.id.but_update);
        assertEquals(profile.getString(R.string.act_my_profile_empty_about), lastToast());
        type(profile, R.id.act_myprofile_about, "new about");
        type(profile, R.id.act_myprofile_retype_password, "other");
        click(profile, R.id.but_update);
        assertEquals(profile.getString(R.string.error_profile_wrong_password), lastToast());
        // None of the refused attempts reached the server, whose copy still has the old
        // looking-for text.
        assertEquals("a walk", frank.looking);

        // A birthday five years back is refused with a message mentioning 18 years, and the field
        // keeps Feb 29, 1988. Idling the main looper lets the picker's click handling run before
        // the alert is read.
        click(profile, R.id.act_myprofile_birthday);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.getDatePicker().updateDate(Calendar.getInstance().get(Calendar.YEAR) - 5, 0, 1);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString().contains("18 years"));
        assertEquals("Feb 29, 1988", text(profile, R.id.act_myprofile_birthday));

        // With the retyped password matching pw, the update goes through and changes the server's
        // user and the stored about and city.
        type(profile, R.id.act_myprofile_retype_password, "pw");
        type(profile, R.id.act_myprofile_city, "Rome");
        click(profile, R.id.but_update);
        waitFor(() -> profile.getString(R.string.act_my_profile_success_updating).equals(lastToast()));
        assertEquals("a dance", frank.looking);
        assertEquals("Rome", frank.city);
        // The birthday is unchanged because the refused date from the picker was never applied.
        assertEquals("1988-02-29", frank.birthday);
        assertEquals("new about", Preferences.getAbout());
        assertEquals("Rome", Preferences.getCity());
        // The pause gives any duplicate request time to arrive, so exactly one profile_update call
        // must be recorded.
        Thread.sleep(300);
        assertEquals(1, Collections.frequency(server.calls, "profile_update"));
    }

    @Test
    public void hideMeTogglesTheHiddenFlagAndItsIcon() throws Exception {
        StubServer.User frank = signedUpUser();
        MyProfileActivity profile = logIn("frank", "pw");
        // unvisible_02 marks a visible user and unvisible_01 a hidden one. Each tap flips the
        // server's hidden flag and the stored station between 0 and 1.
        assertEquals(R.drawable.unvisible_02, iconOf(actionItem(profile, "Hide me")));

        actionItem(profile, "Hide me").performClick();
        waitFor(() -> Preferences.getUnvisibleStation() == 1);
        assertEquals(1, frank.hidden);
        assertEquals(R.drawable.unvisible_01, iconOf(actionItem(profile, "Hide me")));

        actionItem(profile, "Hide me").performClick();
        waitFor(() -> Preferences.getUnvisibleStation() == 0);
        assertEquals(0, frank.hidden);
        assertEquals(R.drawable.unvisible_02, iconOf(actionItem(profile, "Hide me")));
    }

    /**
     * Selects a gallery slot, idles the main looper so the gallery lays out, then taps the
     * selected view and returns the latest dialog, the slot's photo menu. The size check fails the
     * test early if layout has not happened, because a tap on a zero-sized view has nothing to
     * hit.
     */
    private static AlertDialog openPhotoMenu(MyProfileActivity profile, int slot) {
        MyGallery gallery = (MyGallery) profile.findViewById(R.id.coverflow);
        gallery.setSelection(slot);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(gallery.getSelectedView().getWidth() > 0 && gallery.getSelectedView().getHeight() > 0);
        tap(gallery.getSelectedView());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void photosComeFromTheGalleryOrTheCameraAndCanBeDeleted() throws Exception {
        StubServer.User frank = signedUpUser();
        MyProfileActivity profile = logIn("frank", "pw");

        // An empty slot's menu has two entries: 0 for the camera and 1 for the gallery.
        AlertDialog menu = openPhotoMenu(profile, 0);
        assertEquals(2, menu.getListView().getAdapter().getCount());
        shadowOf(menu).clickOnItem(1);
        Intent pick = shadowOf(profile).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.getData());
        // The content resolver is primed so that reading this Uri yields the JPEG bytes, as a real
        // gallery pick would.
        Uri image = Uri.parse("content://media/internal/images/media/7");
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(image, new ByteArrayInputStream(jpeg(40, 30)));
        shadowOf(profile).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(image));
        // Success means the server holds a path in slot 0, the screen stayed open and the
        // update_picture toast appeared. The local picture list is awaited separately because it
        // may catch up later.
        waitFor(() -> frank.pictures[0].length() > 0 && !profile.isFinishing()
                && profile.getString(R.string.update_picture).equals(lastToast()));
        assertNotNull(server.pictures.get(frank.pictures[0]));
        waitFor(() -> Preferences.getArrayPictures().get(0).equals(frank.pictures[0]));
        assertTrue(((ImageView) ((MyGallery) profile.findViewById(R.id.coverflow)).getSelectedView()).getDrawable() instanceof BitmapDrawable);

        // Registers MediaScanner under the media authority, marks external storage mounted and
        // registers block counts for its directory before the camera entry is picked. The test
        // then reads the output Uri from the camera intent.
        Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
        menu = openPhotoMenu(profile, 2);
        shadowOf(menu).clickOnItem(0);
        Intent camera = shadowOf(profile).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The camera result carries no data Intent, so the picture reaches the app only through
        // the file at EXTRA_OUTPUT, which the test writes here.
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (FileOutputStream out = new FileOutputStream(new File(output.getPath()))) {
            out.write(jpeg(40, 30));
        }
        shadowOf(profile).receiveResult(camera, Activity.RESULT_OK, null);
        waitFor(() -> frank.pictures[2].length() > 0);

        // Slot 1 holds frank's original picture. Its menu has a third entry, delete, which empties
        // the slot first on the server and then in the stored list.
        menu = openPhotoMenu(profile, 1);
        assertEquals(3, menu.getListView().getAdapter().getCount());
        shadowOf(menu).clickOnItem(2);
        waitFor(() -> frank.pictures[1].isEmpty());
        waitFor(() -> Preferences.getArrayPictures().get(1).isEmpty());
    }

    /**
     * Picks slot 0's gallery entry and answers it with the given bytes. The Uri ends in the byte
     * count, so pictures of different sizes get distinct Uris. Toasts are reset first so that a
     * wait on lastToast matches only a toast from this pick, not an identical earlier one.
     */
    private static void pickFromGallery(MyProfileActivity profile, byte[] picture) {
        shadowOf(openPhotoMenu(profile, 0)).clickOnItem(1);
        Intent pick = shadowOf(profile).getNextStartedActivityForResult().intent;
        Uri image = Uri.parse("content://media/external/images/media/" + picture.length);
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(image, new ByteArrayInputStream(picture));
        ShadowToast.reset();
        shadowOf(profile).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(image));
    }

    @Test
    public void failedPhotosAndRefusedRequestsEndTheWaitWithAMessage() throws Exception {
        // With invalid image data disallowed, bytes that BitmapFactory cannot decode yield no
        // bitmap, so the three-byte pick below fails to load.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        signedUpUser();
        MyProfileActivity profile = logIn("frank", "pw");
        Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
        // The camera result arrives with nothing written to the output path, so it ends with the
        // error toast and the progress dialog closed.
        shadowOf(openPhotoMenu(profile, 0)).clickOnItem(0);
        Intent camera = shadowOf(profile).getNextStartedActivityForResult().intent;
        shadowOf(profile).receiveResult(camera, Activity.RESULT_OK, null);
        waitFor(() -> profile.getString(R.string.error_update_picture).equals(lastToast()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        pickFromGallery(profile, new byte[] {1, 2, 3});
        waitFor(() -> profile.getString(R.string.error_update_picture).equals(lastToast()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // Decoding is allowed again so that the next failure comes only from the server refusing
        // upload_picture.
        ShadowBitmapFactory.setAllowInvalidImageData(true);
        server.refusals.put("upload_picture", "500");
        pickFromGallery(profile, jpeg(40, 31));
        waitFor(() -> profile.getString(R.string.error_update_picture).equals(lastToast()));
        waitForTheWaitToEnd();

        // A refused hide request shows the server's own message, whereas the refused logout
        // further down shows the generic error_server string.
        server.refusals.put("set_hidden", "500");
        actionItem(profile, "Hide me").performClick();
        waitFor(() -> "Refused: set_hidden".equals(lastToast()));
        waitForTheWaitToEnd();

        server.refusals.put("logout", "500");
        click(profile, R.id.but_logout);
        waitFor(() -> profile.getString(R.string.error_server).equals(lastToast()));
        waitForTheWaitToEnd();
    }

    /** The host's media scanner, which hands the camera the file it is to write. */
    public static class MediaScanner extends ContentProvider {
        /**
         * Answers every call with a Bundle whose EXTRA_STREAM is a file Uri for the path passed as
         * arg; the method name and extras are ignored.
         */
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return out;
        }

        /**
         * Returns true so the provider counts as loaded; the other methods are inert and answer
         * null or zero.
         */
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    @Test
    public void logOutDropsTheSessionAndEverythingStoredForIt() throws Exception {
        signedUpUser();
        MyProfileActivity profile = logIn("frank", "pw");
        // A chat entry is stored before logout so that the test can check the chat store gets
        // emptied. Login has already started LocationTrackingService.
        StorageChat.getInstance().add("7");
        assertEquals(LocationTrackingService.class.getName(), shadowOf(profile).getNextStartedService().getComponent().getClassName());

        click(profile, R.id.but_logout);
        // Logout leads to LoginActivity. It clears the server's session tokens, the stored user
        // and profile id, the chat store and the contacts, and stops the tracking service.
        next(profile, LoginActivity.class);
        assertTrue(server.tokens.isEmpty());
        assertEquals("", Preferences.getLastUser());
        assertEquals("", Preferences.getProfileId());
        assertTrue(StorageChat.getInstance().getStore().isEmpty());
        assertTrue(ContactsDataStorage.getInstance().getContacts().isEmpty());
        assertEquals(LocationTrackingService.class.getName(), shadowOf(profile).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void trackingSendsTheDeviceLocationWhichTheServerUsesForDistances() throws Exception {
        // gina stands at the first point and frank's device reports the second. They are about
        // 1.16 km apart: 0.004 degrees of latitude is about 445 m, and 0.0146 degrees of longitude
        // at 48.86 degrees north about 1070 m. The final check accepts this as 1150 within 50.
        StubServer.User other = registerOnServer("gina", "pw", "1991-01-01");
        other.lat = 48.8566;
        other.lon = 2.3522;
        StubServer.User frank = signedUpUser();
        MyProfileActivity profile = logIn("frank", "pw");

        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(48.8606);
        here.setLongitude(2.3376);
        here.setTime(System.currentTimeMillis());
        // The service is built from the very Intent the profile screen started and is given one
        // start command. The device location set here reaches the server as frank's coordinates.
        shadowOf(LocationProvider.getInstance().getLocationManager()).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        Intent tracking = shadowOf(profile).getNextStartedService();
        Robolectric.buildService(LocationTrackingService.class, tracking).create().startCommand(0, 1);
        waitFor(() -> frank.lat != null);
        assertEquals(2.3376, frank.lon, 1e-9);

        // The one-element array lets the anonymous listener hand the response back to the test
        // thread; the cancel callback does nothing.
        final ProfileInfoResponse[] gina = new ProfileInfoResponse[1];
        Profile request = new Profile();
        request.setProfileID(other.PI);
        new ApiManager(request, new ResponseListener() {
            @Override
            public void onTaskComplete(Response result) {
                gina[0] = (ProfileInfoResponse) result;
            }

            @Override
            public void onTaskCancelled() {
            }
        }).getProfileDetails();
        waitFor(() -> gina[0] != null);
        assertEquals(1150, gina[0].getDistance(), 50);
    }
}
