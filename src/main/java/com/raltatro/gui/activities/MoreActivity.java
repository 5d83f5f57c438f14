/*
 * Sets the help layout, title and menu selection, then adds the shared sliding menu layout as a
 * child of the screen's root view.
 */
package com.raltatro.gui.activities;

import android.os.Bundle;
import android.view.ViewGroup;

import com.raltatro.R;
import com.raltatro.gui.AbstractFragmentActivity;

/**
 * The help screen of the sliding menu.
 */
public class MoreActivity extends AbstractFragmentActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_more);
        updateMenu(R.string.ab_help_title, SLIDING_MENU_HELP);
        ((ViewGroup) findViewById(R.id.act_more_root_rl)).addView(slidingMenuLayout);
    }
}
