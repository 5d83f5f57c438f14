/*
 * Tests the people grid, RaltaTroActivity, against the StubServer. In @Before the caller and 31
 * users are registered, each user's distance, age and ethnicity following from their number, and
 * each test opens the grid from menu entry 3. Helpers read the grid's adapter, fill the search
 * dialog and wait for a set of shown names, so the checks do not depend on order. The tests cover
 * paging, favourites, filters, refused requests, and the profile screen reached from an avatar,
 * with its photo viewer and action bar.
 */
package com.raltatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.RectF;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.raltatro.gui.activities.ChatActivity;
import com.raltatro.gui.activities.MyProfileActivity;
import com.raltatro.gui.activities.PhotoActivity;
import com.raltatro.gui.activities.ProfileActivity;
import com.raltatro.gui.activities.RaltaTroActivity;
import com.raltatro.gui.activities.TouchImageView;
import com.raltatro.gui.adapters.GridContactAdapter;
import com.raltatro.http.request.Profile;
import com.raltatro.server.StubServer;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class PeopleTest extends AppTestCase {

    /**
     * Number of other users; since the caller is not listed, the full listing has exactly this
     * many entries.
     */
    private static final int PEOPLE = 31;
    private StubServer.User me;

    /** A new process: the screen's static state starts empty. */
    @Before
    public void registerPeople() {
        // favouriteSet and isListEmpty are static and would carry over from an earlier test in the
        // same JVM, so they are reset to a fresh process's state.
        RaltaTroActivity.favouriteSet.clear();
        GridContactAdapter.isListEmpty = false;
        int year = Calendar.getInstance().get(Calendar.YEAR);
        me = registerOnServer("me", "pw", "1990-01-01");
        me.lat = 52.52;
        me.lon = 13.405;
        for (int i = 1; i <= PEOPLE; i++) {
            // User i is born on 1 January, (20 + i) years back, has ethnicity i % 3 and stands i *
            // 0.01 degrees north of the caller, about i * 1.11 km. For example, user01 is 21 and
            // 1.11 km away.
            StubServer.User user = registerOnServer(String.format("user%02d", i), "pw", (year - 20 - i) + "-01-01");
            user.ethnicity = i % 3;
            user.lat = 52.52 + i * 0.01;
            user.lon = 13.405;
        }
    }

    private RaltaTroActivity peopleScreen() throws Exception {
        return openFromMenu(logIn("me", "pw"), 3, RaltaTroActivity.class);
    }

    /**
     * Waits until the grid holds at least two pages of loadProfiles entries.
     */
    private RaltaTroActivity loadedPeopleScreen() throws Exception {
        RaltaTroActivity people = peopleScreen();
        waitFor(() -> grid(people) != null && grid(people).getCount() >= 2 * RaltaTroActivity.loadProfiles);
        return people;
    }

    /**
     * getChildAt counts laid-out child views, so the position is relative to the first visible
     * cell, which these tests keep at the top of the list.
     */
    private static View cell(Activity people, int position) {
        return ((GridView) people.findViewById(R.id.act_raltatro_grid)).getChildAt(position);
    }

    /**
     * Opens the search dialog from the action bar, sets every criterion and submits. The dialog's
     * root view is reached through its search button so that all fields are looked up within that
     * dialog. An ethnicity of -1 selects the spinner's last entry, which the tests pass when
     * ethnicity is not a criterion.
     */
    private static void filter(RaltaTroActivity people, boolean online, String keyword, String ageFrom, String ageTo,
            int ethnicity, String distance, boolean blocked) throws Exception {
        actionItem(people, people.getString(R.string.menu_search)).performClick();
        View dialog = ShadowDialog.getLatestDialog().findViewById(R.id.filter_search_button).getRootView();
        ((CheckBox) dialog.findViewById(R.id.raltatro_filter_online)).setChecked(online);
        ((TextView) dialog.findViewById(R.id.raltatro_filter_keyword)).setText(keyword);
        ((TextView) dialog.findViewById(R.id.raltatro_filter_agefrom)).setText(ageFrom);
        ((TextView) dialog.findViewById(R.id.raltatro_filter_ageto)).setText(ageTo);
        Spinner ethnicities = (Spinner) dialog.findViewById(R.id.filter_spinner_ethnicity);
        ethnicities.setSelection(ethnicity < 0 ? ethnicities.getCount() - 1 : ethnicity);
        ((TextView) dialog.findViewById(R.id.raltatro_filter_distance)).setText(distance);
        ((CheckBox) dialog.findViewById(R.id.raltatro_filter_blackilst)).setChecked(blocked);
        dialog.findViewById(R.id.filter_search_button).performClick();
        settle();
    }

    /**
     * Compares as sets, so order and duplicates are ignored and the wait goes on while any name is
     * missing or extra.
     */
    private static void waitForShown(Activity people, String... names) throws Exception {
        Set<String> expected = new HashSet<String>(java.util.Arrays.asList(names));
        waitFor(() -> shown(people).equals(expected));
    }

    private static ListAdapter grid(Activity people) {
        return ((GridView) people.findViewById(R.id.act_raltatro_grid)).getAdapter();
    }

    /**
     * Items are cast to Profile; the cast fails if the adapter holds anything else.
     */
    private static Set<String> shown(Activity people) {
        Set<String> names = new HashSet<String>();
        ListAdapter adapter = grid(people);
        for (int i = 0; i < adapter.getCount(); i++) {
            names.add(((Profile) adapter.getItem(i)).getUserName());
        }
        return names;
    }

    @Test
    public void browseFillsTheScreenThenAppendsPagesUntilAShortOne() throws Exception {
        RaltaTroActivity people = peopleScreen();
        waitFor(() -> grid(people) != null && grid(people).getCount() >= 2 * RaltaTroActivity.loadProfiles);
        GridView gridView = (GridView) people.findViewById(R.id.act_raltatro_grid);
        waitFor(() -> people.findViewById(R.id.act_raltatro_loading).getVisibility() == View.GONE);
        // Offline, asking for the last cell's view gives the connection-error toast and leaves the
        // loading indicator hidden. Back online, the same request goes ahead.
        online(false);
        grid(people).getView(grid(people).getCount() - 1, null, gridView);
        assertEquals(people.getString(R.string.error_internet_connection), lastToast());
        assertEquals(View.GONE, people.findViewById(R.id.act_raltatro_loading).getVisibility());
        online(true);
        grid(people).getView(grid(people).getCount() - 1, null, gridView);
        // Each pass selects the last cell, then idles the main looper 50 times with 10 ms sleeps,
        // about half a second, so background pages can post. The loop stops at the first pass that
        // adds nothing.
        int before;
        do {
            before = grid(people).getCount();
            gridView.setSelection(before - 1);
            for (int k = 0; k < 50; k++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
        } while (grid(people).getCount() > before);
        // All 31 users arrive, and the last page was short, so isNotFullResult is set.
        assertEquals(PEOPLE, grid(people).getCount());
        assertTrue(((GridContactAdapter) grid(people)).isNotFullResult);
        View cell = grid(people).getView(0, null, gridView);
        assertEquals("user01", ((TextView) cell.findViewById(R.id.raltatro_name)).getText().toString());
        // user01 was born on 1 January 21 years back and stands 0.01 degrees of latitude north,
        // about 1.11 km.
        assertEquals("age 21", ((TextView) cell.findViewById(R.id.raltatro_age)).getText().toString());
        assertEquals("1.11 km", ((TextView) cell.findViewById(R.id.raltatro_distance)).getText().toString());
        assertFalse(((CheckBox) cell.findViewById(R.id.raltatro_heart)).isChecked());
    }

    @Test
    public void heartInTheGridAddsAndRemovesAFavourite() throws Exception {
        RaltaTroActivity people = loadedPeopleScreen();
        String firstPI = ((Profile) grid(people).getItem(0)).getProfileID();
        // An offline tap leaves the heart unchecked. Online, the taps first add and then remove
        // the first user's profile id in the server's favourites.
        online(false);
        cell(people, 0).findViewById(R.id.raltatro_heart).performClick();
        settle();
        assertFalse(((CheckBox) cell(people, 0).findViewById(R.id.raltatro_heart)).isChecked());
        online(true);
        cell(people, 0).findViewById(R.id.raltatro_heart).performClick();
        waitFor(() -> me.favourites.contains(firstPI));
        settle();
        assertTrue(((CheckBox) cell(people, 0).findViewById(R.id.raltatro_heart)).isChecked());
        cell(people, 0).findViewById(R.id.raltatro_heart).performClick();
        waitFor(() -> me.favourites.isEmpty());
        settle();
        assertFalse(((CheckBox) cell(people, 0).findViewById(R.id.raltatro_heart)).isChecked());
    }

    @Test
    public void filterNarrowsTheListingAndEmptyCriteriaRestoreIt() throws Exception {
        RaltaTroActivity people = loadedPeopleScreen();
        // Hidden users drop out after a refresh. The flag is cleared again right away, which
        // affects only later requests.
        server.user("user01").hidden = 1;
        people.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, R.id.act_raltatro_menu_refresh, 0);
        waitFor(() -> !shown(people).contains("user01") && grid(people).getCount() >= 2 * RaltaTroActivity.loadProfiles);
        server.user("user01").hidden = 0;

        // Ages 25 to 30 are users 5 to 10, and ethnicity 1 means i % 3 == 1, which leaves user07
        // and user10.
        filter(people, false, "", "25", "30", 1, "", false);
        waitForShown(people, "user07", "user10");

        int year = Calendar.getInstance().get(Calendar.YEAR);
        // year - 25 is rounded down to a multiple of 4 so that today's month and day, even Feb 29,
        // is a valid date in that year. user04 turns exactly year - leapYear today, so the
        // age-from bound must hold on the birthday itself.
        int leapYear = year - 25 - (year - 25) % 4;
        server.user("user04").birthday = leapYear + new SimpleDateFormat("-MM-dd").format(new Date());
        filter(people, false, "user04", String.valueOf(year - leapYear), "", -1, "", false);
        waitForShown(people, "user04");
        // search_01 marks an active filter; search_02 returns once every criterion is empty.
        assertEquals(R.drawable.search_01, iconOf(actionItem(people, people.getString(R.string.menu_search))));

        // With the blocked box set, only blacklisted users among the keyword's matches are shown.
        me.blacklist.add(server.user("user03").PI);
        filter(people, false, "user0", "", "", -1, "", true);
        waitForShown(people, "user03");

        // A session token for user12 makes it online, so of the user1 matches only it passes the
        // online filter.
        server.tokens.put("token-of-user12", server.user("user12").PI);
        filter(people, true, "user1", "", "", -1, "", false);
        waitForShown(people, "user12");

        // A limit of 5 km keeps users 1 to 4 (up to 4.44 km) and drops user05 (5.55 km). A refresh
        // keeps the filter, so hiding user02 removes only that user.
        filter(people, false, "", "", "", -1, "5", false);
        waitForShown(people, "user01", "user02", "user03", "user04");
        server.user("user02").hidden = 1;
        people.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, R.id.act_raltatro_menu_refresh, 0);
        waitForShown(people, "user01", "user03", "user04");

        filter(people, false, "", "", "", -1, "", false);
        waitFor(() -> shown(people).contains("user05") && grid(people).getCount() >= 2 * RaltaTroActivity.loadProfiles);
        assertEquals(R.drawable.search_02, iconOf(actionItem(people, people.getString(R.string.menu_search))));
    }

    @Test
    public void favouritesOnlyShowsThemAndASecondTapRestoresTheListing() throws Exception {
        RaltaTroActivity people = loadedPeopleScreen();
        View heart = actionItem(people, people.getString(R.string.menu_favorite));

        // With no favourites the tap gives the empty-favourites toast. A favourite who is hidden
        // yields an empty grid, and a second tap restores the listing.
        heart.performClick();
        waitFor(() -> people.getString(R.string.filter_favourite_empty).equals(lastToast()));

        server.user("user05").hidden = 1;
        me.favourites.add(server.user("user05").PI);
        heart.performClick();
        waitForTheWaitToEnd();
        assertEquals(0, grid(people).getCount());
        actionItem(people, people.getString(R.string.menu_favorite)).performClick();
        waitFor(() -> shown(people).contains("user01") && grid(people).getCount() >= 2 * RaltaTroActivity.loadProfiles);

        // favorite is the icon while only favourites are shown, and favorite_01 after returning to
        // the full listing.
        me.favourites.add(server.user("user02").PI);
        me.favourites.add(server.user("user20").PI);
        heart.performClick();
        waitForShown(people, "user02", "user20");
        assertEquals(R.drawable.favorite, iconOf(actionItem(people, people.getString(R.string.menu_favorite))));

        actionItem(people, people.getString(R.string.menu_favorite)).performClick();
        waitFor(() -> shown(people).contains("user01") && grid(people).getCount() >= 2 * RaltaTroActivity.loadProfiles);
        assertEquals(R.drawable.favorite_01, iconOf(actionItem(people, people.getString(R.string.menu_favorite))));
    }

    @Test
    public void refusedListingsEndTheWaitWithTheServerMessage() throws Exception {
        MyProfileActivity profile = logIn("me", "pw");
        // Opening the screen sends favorite_list and search_profiles, and a refusal of either ends
        // the wait with the server's message. The last part refuses favorite_list only when the
        // favourites button is tapped on an already loaded grid.
        server.refusals.put("favorite_list", "500");
        openFromMenu(profile, 3, RaltaTroActivity.class);
        waitFor(() -> "Refused: favorite_list".equals(lastToast()));
        waitForTheWaitToEnd();

        server.refusals.clear();
        server.refusals.put("search_profiles", "500");
        openFromMenu(profile, 3, RaltaTroActivity.class);
        waitFor(() -> "Refused: search_profiles".equals(lastToast()));
        waitForTheWaitToEnd();

        server.refusals.clear();
        RaltaTroActivity loaded = openFromMenu(profile, 3, RaltaTroActivity.class);
        waitFor(() -> grid(loaded) != null && grid(loaded).getCount() > 0);
        server.refusals.put("favorite_list", "500");
        actionItem(loaded, loaded.getString(R.string.menu_favorite)).performClick();
        waitFor(() -> "Refused: favorite_list".equals(lastToast()));
        waitForTheWaitToEnd();
    }

    /**
     * Taps the first cell's avatar and returns the ProfileActivity it starts.
     */
    private ProfileActivity openFirstProfile(RaltaTroActivity people) throws Exception {
        cell(people, 0).findViewById(R.id.raltatro_avatar).performClick();
        return next(people, ProfileActivity.class);
    }

    @Test
    public void avatarOpensTheProfileWithItsDetailsAndPhotos() throws Exception {
        StubServer.User first = server.user("user01");
        first.country = "Germany";
        // Only slot 2 holds a photo, and the profile's gallery opens on that position.
        first.pictures[2] = "/pictures/user01.jpg";
        server.pictures.put(first.pictures[2], jpeg(1000, 750));
        RaltaTroActivity people = loadedPeopleScreen();
        ProfileActivity profile = openFirstProfile(people);

        assertEquals("user01", profile.getSupportActionBar().getTitle().toString());
        assertEquals("Jan 01, " + (Calendar.getInstance().get(Calendar.YEAR) - 21), text(profile, R.id.act_profile_user_birthday));
        // user01's ethnicity is 1 % 3 = 1, shown as entry 1 of the ethnicity array.
        assertEquals(profile.getResources().getStringArray(R.array.ethnicity)[1], text(profile, R.id.act_profile_user_ethnicity));
        assertEquals("Germany", text(profile, R.id.act_profile_user_location));
        assertEquals("Toronto", text(profile, R.id.act_profile_user_city));
        assertEquals("friends", text(profile, R.id.act_profile_user_looking_for));
        assertEquals("about user01", text(profile, R.id.act_profile_user_about));
        assertEquals("1.11 km", text(profile, R.id.act_profile_user_distance));
        assertEquals(10, text(profile, R.id.act_profile_last_visit).indexOf(' '));

        com.raltatro.gui.components.MyGallery photos = (com.raltatro.gui.components.MyGallery) profile.findViewById(R.id.act_profile_coverflow);
        assertEquals(2, photos.getSelectedItemPosition());
        tap(photos.getSelectedView());
        PhotoActivity photo = next(profile, PhotoActivity.class);
        assertEquals(profile.getString(R.string.base_server_url) + "/pictures/user01.jpg", photo.getIntent().getStringExtra(PhotoActivity.PHOTO_URL));
        TouchImageView image = (TouchImageView) photo.findViewById(R.id.full_photo);
        waitFor(() -> image.getDrawable() != null);
        // The fitted image lies inside the view within 1 px and fills it along at least one side.
        RectF shown = new RectF(image.getDrawable().getBounds());
        image.getImageMatrix().mapRect(shown);
        assertTrue(shown.left > -1 && shown.top > -1 && shown.right < image.getWidth() + 1 && shown.bottom < image.getHeight() + 1);
        assertTrue(shown.width() > image.getWidth() - 1 || shown.height() > image.getHeight() - 1);
        // Zoom is clamped: a factor of 10 stops at 4, and 0.1 applied from there stops at the
        // fitted minimum, giving back exactly the first rectangle.
        image.zoomBy(10f, 0, 0);
        assertEquals(4f, image.getZoom(), 0.001f);
        image.zoomBy(0.1f, image.getWidth(), image.getHeight());
        RectF back = new RectF(image.getDrawable().getBounds());
        image.getImageMatrix().mapRect(back);
        assertEquals(shown, back);

        // Opened with only an id, a name and no avatars, the profile leaves birthday and last
        // visit empty.
        ProfileActivity bare = start(ProfileActivity.class, new Intent(people, ProfileActivity.class)
                .putExtra("profile_id", first.PI).putExtra("profile_name", "user01")
                .putStringArrayListExtra("profile_avatars_", new java.util.ArrayList<String>()));
        assertEquals("", text(bare, R.id.act_profile_user_birthday));
        assertEquals("", text(bare, R.id.act_profile_last_visit));
    }

    @Test
    public void profileActionBarTogglesFavouriteAndBlockAndBlockingStopsMessages() throws Exception {
        RaltaTroActivity people = loadedPeopleScreen();
        ProfileActivity profile = openFirstProfile(people);
        String pi = server.user("user01").PI;
        settle();

        // Favourite toggles the id in the server's favourites, and its icon switches between
        // favorite and favorite_01.
        actionItem(profile, "Favourite").performClick();
        waitFor(() -> me.favourites.contains(pi));
        waitFor(() -> iconOf(actionItem(profile, "Favourite")) == R.drawable.favorite);
        actionItem(profile, "Favourite").performClick();
        waitFor(() -> !me.favourites.contains(pi));
        waitFor(() -> iconOf(actionItem(profile, "Favourite")) == R.drawable.favorite_01);

        // While the user is blocked, send message shows the unblock toast and starts nothing.
        // After unblocking it opens ChatActivity with the profile id.
        actionItem(profile, "Block User").performClick();
        waitFor(() -> me.blacklist.contains(pi));
        settle();
        assertEquals(R.drawable.blocked, iconOf(actionItem(profile, "Block User")));
        click(profile, R.id.act_profile_but_send_message);
        assertEquals(profile.getString(R.string.unblock_this_person_if_you_wish_to_send_a_message), lastToast());
        assertNull(shadowOf(profile).getNextStartedActivity());

        actionItem(profile, "Block User").performClick();
        waitFor(() -> me.blacklist.isEmpty());
        settle();
        assertEquals(R.drawable.not_blocked, iconOf(actionItem(profile, "Block User")));
        click(profile, R.id.act_profile_but_send_message);
        Intent chat = shadowOf(profile).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(pi, chat.getStringExtra("profile_id"));
    }

    /**
     * Same TextView reader as in MyProfileTest, repeated here because that one is private.
     */
    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
