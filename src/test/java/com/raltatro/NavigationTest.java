/*
 * Checks the sliding menu shared by the app's screens. It opens and closes with the home action or
 * the menu key, its entries 0 to 4 lead to the profile, messages, check-in, people and more
 * screens, and back or pausing closes it. Tapping the entry of the screen already shown closes the
 * menu without starting anything.
 */
package com.raltatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.raltatro.gui.activities.CheckInActivity;
import com.raltatro.gui.activities.MessagesActivity;
import com.raltatro.gui.activities.MoreActivity;
import com.raltatro.gui.activities.MyProfileActivity;
import com.raltatro.gui.activities.RaltaTroActivity;


import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class NavigationTest extends AppTestCase {

    @Test
    public void slidingMenuSlidesWithHomeAndMenuKeyAndItsEntriesOpenTheScreens() throws Exception {
        registerOnServer("eve", "pw", "1990-01-01");
        MyProfileActivity profile = logIn("eve", "pw");
        // The menu starts GONE and each pressHome toggles it; settle lets the slide started by the
        // menu key finish.
        assertEquals(View.GONE, menu(profile).getVisibility());

        pressHome(profile);
        assertTrue(menu(profile).isShown());
        pressHome(profile);
        assertFalse(menu(profile).isShown());
        profile.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        settle();
        assertTrue(menu(profile).isShown());

        // Entry 0 is the profile screen itself, so no activity is started.
        clickEntry(profile, 0);
        assertFalse(menu(profile).isShown());
        assertEquals(null, shadowOf(profile).getNextStartedActivity());

        Class<?>[] screens = {MessagesActivity.class, CheckInActivity.class, RaltaTroActivity.class, MoreActivity.class};
        Intent opened = null;
        for (int i = 0; i < screens.length; i++) {
            clickEntry(profile, i + 1);
            opened = shadowOf(profile).getNextStartedActivity();
            assertEquals(screens[i].getName(), opened.getComponent().getClassName());
        }

        // The More screen opened through the menu shows the help title and text. Its own entry, 4,
        // only closes the menu.
        MoreActivity help = start(MoreActivity.class, opened);
        assertEquals(help.getString(R.string.ab_help_title), help.getSupportActionBar().getTitle().toString());
        assertEquals(help.getString(R.string.help_content), ((TextView) help.findViewById(R.id.act_more_content_tv)).getText().toString());
        pressHome(help);
        clickEntry(help, 4);
        assertFalse(menu(help).isShown());
        assertEquals(null, shadowOf(help).getNextStartedActivity());
    }

    @Test
    public void backClosesAnOpenMenuOtherwiseLeavesAndLeavingClosesIt() {
        ActivityController<MoreActivity> controller = Robolectric.buildActivity(MoreActivity.class).setup();
        MoreActivity help = controller.get();
        pressHome(help);
        assertTrue(menu(help).isShown());
        // Back with the menu open only closes it and leaves the screen running.
        help.onBackPressed();
        settle();
        assertFalse(menu(help).isShown());
        assertFalse(help.isFinishing());

        pressHome(help);
        // Pausing closes an open menu, so back after resuming finishes the screen.
        controller.pause();
        settle();
        assertFalse(menu(help).isShown());
        controller.resume();

        help.onBackPressed();
        assertTrue(help.isFinishing());
    }
}
