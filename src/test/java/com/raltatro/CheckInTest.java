package com.raltatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Parcel;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.raltatro.gui.activities.CheckInActivity;
import com.raltatro.gui.activities.CheckInAddLocationActivity;
import com.raltatro.gui.activities.CheckInInLocationActivity;
import com.raltatro.gui.activities.ProfileActivity;
import com.raltatro.gui.adapters.NearbyLocationsAdapter;
import com.raltatro.gui.adapters.RecomendedLocationsAdapter;
import com.raltatro.server.StubServer;
import com.raltatro.util.LocationProvider;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

public class CheckInTest extends AppTestCase {

    private static final double LAT = 40.0;
    private static final double LON = -3.0;
    private StubServer.User me;
    private StubServer.User nora;
    private Location here;

    /** Places north of me, 100 m apart; the first is 50 m away. */
    @Before
    public void placesAroundMe() {
        me = registerOnServer("me", "pw", "1990-01-01");
        me.lat = LAT;
        me.lon = LON;
        nora = registerOnServer("nora", "pw", "1990-01-01");
        for (int i = 0; i < 25; i++) {
            StubServer.Place place = new StubServer.Place();
            place.LI = 500 + i;
            place.title = "Place " + i;
            place.address = "Street " + i;
            place.lat = LAT + (50 + 100 * i) / 111195.0;
            place.lon = LON;
            server.places.put(place.LI, place);
        }
        nora.checkedIn = 500;
        server.addMapPlace("Cafe Sol", "Plaza 1", LAT + 0.001, LON);
        server.addMapPlace("Far Bar", "Road 9", LAT + 0.1, LON);

        here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(LAT);
        here.setLongitude(LON);
        here.setTime(System.currentTimeMillis());
        shadowOf(LocationProvider.getInstance().getLocationManager()).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
    }

    private CheckInActivity checkInScreen() throws Exception {
        CheckInActivity checkIn = openFromMenu(logIn("me", "pw"), 2, CheckInActivity.class);
        waitFor(() -> list(checkIn) instanceof NearbyLocationsAdapter && list(checkIn).getCount() > 0);
        return checkIn;
    }

    private static ListAdapter list(Activity checkIn) {
        return ((ListView) checkIn.findViewById(R.id.act_checkin_nearby_locations_lv)).getAdapter();
    }

    private static View row(Activity checkIn, int position) {
        ListView listView = (ListView) checkIn.findViewById(R.id.act_checkin_nearby_locations_lv);
        return list(checkIn).getView(position, null, listView);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static String text(Activity screen, int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    private static CheckInInLocationActivity openPlace(Activity from, View clicked) {
        clicked.performClick();
        ShadowActivity.IntentForResult opened = shadowOf(from).getNextStartedActivityForResult();
        assertEquals(CheckInInLocationActivity.class.getName(), opened.intent.getComponent().getClassName());
        shadowOf(from).getNextStartedActivity();
        return start(CheckInInLocationActivity.class, opened.intent);
    }

    private static GoogleMap map(CheckInInLocationActivity place) {
        return ((SupportMapFragment) place.getSupportFragmentManager().findFragmentById(R.id.act_checkin_location_map)).getMap();
    }

    @Test
    public void listShowsMyCheckInAndNearbyPagesAndTogglesRecommendedPlaces() throws Exception {
        CheckInActivity checkIn = checkInScreen();
        assertEquals(View.GONE, checkIn.findViewById(R.id.act_checkin_my_location_rl).getVisibility());
        assertEquals(21, list(checkIn).getCount());
        assertEquals("Place 0", text(row(checkIn, 0), R.id.lv_item_location_title_tv));
        assertEquals("1", text(row(checkIn, 0), R.id.lv_item_location_checked_in_tv));
        assertEquals("Place 19", text(row(checkIn, 19), R.id.lv_item_location_title_tv));
        row(checkIn, 20);
        waitFor(() -> list(checkIn).getCount() == 25);
        assertEquals("Place 24", text(row(checkIn, 24), R.id.lv_item_location_title_tv));

        View toggle = actionItem(checkIn, checkIn.getString(R.string.ab_menu_checkin_title_nearby_locations));
        assertEquals(R.drawable.ic_ab_nearby_locations, iconOf(toggle));
        toggle.performClick();
        settle();
        assertTrue(list(checkIn) instanceof RecomendedLocationsAdapter);
        waitFor(() -> list(checkIn).getCount() == 1);
        assertEquals("Cafe Sol", text(row(checkIn, 0), R.id.lv_item_location_title_tv));
        assertEquals(String.format("%.2f%n", 0.11) + "km", text(row(checkIn, 0), R.id.lv_item_location_checked_in_tv));
        assertEquals(checkIn.getString(R.string.act_checkin_recomended_locations_title), text(checkIn, R.id.act_checkin_nearby_locations_title_tv));
        View recommended = actionItem(checkIn, checkIn.getString(R.string.ab_menu_checkin_title_recomended_locations));
        assertEquals(R.drawable.ic_ab_recomended_locations, iconOf(recommended));

        me.checkedIn = 501;
        ActivityController<CheckInActivity> controller = Robolectric.buildActivity(CheckInActivity.class).setup();
        waitFor(() -> list(controller.get()) != null && list(controller.get()).getCount() > 0);
        actionItem(controller.get(), controller.get().getString(R.string.ab_menu_checkin_title_nearby_locations)).performClick();
        waitFor(() -> list(controller.get()).getCount() == 1);
        Bundle saved = new Bundle();
        controller.saveInstanceState(saved);
        Parcel parcel = Parcel.obtain();
        parcel.writeBundle(saved);
        parcel.setDataPosition(0);
        CheckInActivity recreated = Robolectric.buildActivity(CheckInActivity.class).setup(parcel.readBundle(getClass().getClassLoader())).get();
        assertTrue(list(recreated) instanceof RecomendedLocationsAdapter);
        assertEquals("Cafe Sol", text(row(recreated, 0), R.id.lv_item_location_title_tv));
        assertEquals(checkIn.getString(R.string.act_checkin_recomended_locations_title), text(recreated, R.id.act_checkin_nearby_locations_title_tv));
        assertEquals("Place 1", text(recreated, R.id.lv_item_location_title_tv));

        online(false);
        Bundle savedOffline = new Bundle();
        controller.saveInstanceState(savedOffline);
        online(true);
        CheckInActivity reloaded = Robolectric.buildActivity(CheckInActivity.class).setup(savedOffline).get();
        waitFor(() -> list(reloaded) instanceof NearbyLocationsAdapter && list(reloaded).getCount() > 0);

        actionItem(checkIn, checkIn.getString(R.string.ab_menu_checkin_title_recomended_locations)).performClick();
        settle();
        assertTrue(list(checkIn) instanceof NearbyLocationsAdapter);
    }

    @Test
    public void theWaitEndsWithoutALocationAndTheListsLoadWhateverMyCheckInAnswers() throws Exception {
        shadowOf(LocationProvider.getInstance().getLocationManager()).setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
        CheckInActivity checkIn = openFromMenu(logIn("me", "pw"), 2, CheckInActivity.class);
        waitFor(() -> checkIn.getString(R.string.error_location).equals(lastToast()));
        waitForTheWaitToEnd();

        shadowOf(LocationProvider.getInstance().getLocationManager()).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        server.refusals.put("checkin_by_profile", "unknown");
        CheckInActivity again = Robolectric.buildActivity(CheckInActivity.class).setup().get();
        waitFor(() -> list(again) instanceof NearbyLocationsAdapter && list(again).getCount() > 0);
        waitForTheWaitToEnd();
    }

    @Test
    public void aNearbyPlaceShowsOnTheMapAndChecksInWithinTheRadiusOnly() throws Exception {
        CheckInActivity checkIn = checkInScreen();

        CheckInInLocationActivity far = openPlace(checkIn, row(checkIn, 3));
        assertEquals("Place 3", text(far, R.id.act_checkin_location_box_title_tv));
        click(far, R.id.act_checkin_location_check_in_b);
        assertEquals(far.getString(R.string.act_checkin_location_cannot_checkin), lastToast());
        assertFalse(far.isFinishing());
        far.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, R.id.ab_checkin_in_location_email, 0);
        assertNull(shadowOf(far).getNextStartedActivity());

        CheckInInLocationActivity near = openPlace(checkIn, row(checkIn, 1));
        assertEquals("Street 1", text(near, R.id.act_checkin_location_box_address_tv));
        assertEquals("0", text(near, R.id.act_checkin_location_box_checked_in_tv));
        assertEquals(String.format("%.2f%n", 0.15) + "km", text(near, R.id.act_checkin_location_box_distance_tv));
        GoogleMap map = map(near);
        assertEquals(2, map.getMarkers().size());
        assertEquals("Place 1", map.getMarkers().get(1).getTitle());
        assertEquals("Street 1", map.getMarkers().get(1).getSnippet());
        assertEquals(R.drawable.ic_maps_indicator_current_position, map.getMarkers().get(0).getIcon().resourceId);
        assertEquals(server.places.get(501).lat, map.getCameraTarget().latitude, 1e-9);
        assertEquals(LAT, map.getMarkers().get(0).getPosition().latitude, 1e-9);

        near.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, R.id.ab_checkin_in_location_map, 0);
        Intent geo = shadowOf(near).getNextStartedActivity();
        assertEquals("geo", geo.getData().getScheme());
        assertTrue(geo.getData().toString().endsWith("(Place 1)"));

        click(near, R.id.act_checkin_location_check_in_b);
        waitFor(near::isFinishing);
        assertEquals(Integer.valueOf(501), me.checkedIn);
        assertEquals(CheckInActivity.RESULT_CODE_CHECKED_IN, shadowOf(near).getResultCode());

        shadowOf(checkIn).receiveResult(new Intent(checkIn, CheckInInLocationActivity.class), shadowOf(near).getResultCode(), null);
        waitFor(() -> checkIn.findViewById(R.id.act_checkin_my_location_rl).getVisibility() == View.VISIBLE);
        assertEquals("Place 1", text(checkIn, R.id.lv_item_location_title_tv));
        assertEquals("1", text(checkIn, R.id.lv_item_location_checked_in_tv));

        CheckInInLocationActivity mine = openPlace(checkIn, checkIn.findViewById(R.id.act_checkin_my_location_rl));
        assertEquals(View.GONE, mine.findViewById(R.id.act_checkin_location_check_in_b).getVisibility());
        mine.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, R.id.ab_checkin_in_location_email, 0);
        Intent email = shadowOf(mine).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertTrue(email.getStringExtra(Intent.EXTRA_TEXT).contains("Place 1, Street 1"));
    }

    @Test
    public void aRecommendedPlaceIsCreatedOnTheServerWhichChecksMeIn() throws Exception {
        CheckInActivity checkIn = checkInScreen();
        actionItem(checkIn, checkIn.getString(R.string.ab_menu_checkin_title_nearby_locations)).performClick();
        waitFor(() -> list(checkIn).getCount() == 1);
        CheckInInLocationActivity cafe = openPlace(checkIn, row(checkIn, 0));
        assertEquals("Plaza 1", text(cafe, R.id.act_checkin_location_box_address_tv));
        assertEquals(View.INVISIBLE, cafe.findViewById(R.id.act_checkin_location_box_checked_in_tv).getVisibility());
        click(cafe, R.id.act_checkin_location_check_in_b);
        waitFor(cafe::isFinishing);
        StubServer.Place created = server.places.get(me.checkedIn);
        assertEquals("Cafe Sol", created.title);
        assertEquals(LAT, created.lat, 1e-9);
    }

    @Test
    public void anotherProfilesCheckInRowOpensThatPlace() throws Exception {
        checkInScreen();
        Intent profileIntent = new Intent(RuntimeEnvironment.getApplication(), ProfileActivity.class)
                .putExtra("profile_id", nora.PI).putExtra("profile_name", "nora").putExtra("profile_birthday", "1990-01-01")
                .putExtra("profile_visit", "2026-01-01 10:00:00").putStringArrayListExtra("profile_avatars_", new ArrayList<String>());
        ProfileActivity profile = start(ProfileActivity.class, profileIntent);
        waitFor(() -> profile.findViewById(R.id.act_profile_user_checkin_img).getVisibility() == View.VISIBLE);
        CheckInInLocationActivity place = next(clickOn(profile, R.id.act_profile_user_checkin_rl), CheckInInLocationActivity.class);
        assertEquals("Place 0", text(place, R.id.act_checkin_location_box_title_tv));
        assertEquals(View.VISIBLE, place.findViewById(R.id.act_checkin_location_check_in_b).getVisibility());
        click(place, R.id.act_checkin_location_check_in_b);
        waitFor(place::isFinishing);
        assertEquals(Integer.valueOf(500), me.checkedIn);
    }

    @Test
    public void addingAPlaceFillsTheAddressAndNeedsAName() throws Exception {
        CheckInActivity checkIn = checkInScreen();
        click(checkIn, R.id.act_checkin_but_add_location);
        ShadowActivity.IntentForResult opened = shadowOf(checkIn).getNextStartedActivityForResult();
        assertEquals(CheckInActivity.REQUEST_CODE_CHECKED_IN, opened.requestCode);
        CheckInAddLocationActivity add = start(CheckInAddLocationActivity.class, opened.intent);
        waitFor(() -> "Plaza 1".equals(text(add, R.id.act_checkin_add_location_box_address_tv)));

        click(add, R.id.act_checkin_add_location_but_add);
        assertEquals(add.getString(R.string.act_checkin_add_location_error_location_name), lastToast());
        EditText name = (EditText) add.findViewById(R.id.act_checkin_add_location_box_title_et);
        assertNotNull(name.getError());
        name.setError(null);
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertNotNull(name.getError());

        name.setText("Home");
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        waitFor(add::isFinishing);
        assertEquals(CheckInActivity.RESULT_CODE_CHECKED_IN, shadowOf(add).getResultCode());
        StubServer.Place home = server.places.get(me.checkedIn);
        assertEquals("Home", home.title);
        assertEquals("Plaza 1", home.address);
        assertEquals(LON, home.lon, 1e-9);
    }
}
