/*
 * Base activity that gives each screen an action bar and a sliding side menu. onCreate sets up the
 * action bar, then inflates the menu layout, builds the show and hide slide animations, and fills
 * five items into a list shown by SlidingMenuAdapter. The home button, the menu key and the back
 * key (while the menu is shown) all go through switchSlidingMenu, which ignores calls while an
 * animation runs, and onPause starts closing an open menu. Subclasses call updateMenu to set the
 * title and mark which item is active.
 */
package com.raltatro.gui;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ListView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.raltatro.R;
import com.raltatro.gui.activities.MainActivity;
import com.raltatro.gui.adapters.SlidingMenuAdapter;
import com.raltatro.gui.components.SlidingMenuItem;
import com.raltatro.util.AppUtil;
import com.raltatro.util.L;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class AbstractFragmentActivity extends SherlockFragmentActivity {

	public static final String TAG = AbstractFragmentActivity.class.getSimpleName();
	
	/**
	 * The slide distance is the menu width plus 10 converted to pixels, so the hidden menu travels
	 * slightly past its own width. It is computed once, when the class loads.
	 */
	private static final float SLIDING_MENU_WIDTH_FOR_ANIMATION = AppUtil.getDimenRes(R.dimen.sl_menu_width) + AppUtil.convertToPixels(10);
	private static final long SLIDING_MENU_ANIMATION_DURATION = 250L;
	
	/**
	 * Ids passed to updateMenu. NO_CHANGES (-1) matches no item's title, so every item ends up
	 * inactive.
	 */
	public static final int SLIDING_MENU_NO_CHANGES = -1;
	public static final int SLIDING_MENU_PROFILE = 1;
	public static final int SLIDING_MENU_MESSAGES = 2;
	public static final int SLIDING_MENU_CHECK_IN = 3;
	public static final int SLIDING_MENU_RALTATRO = 4;
	public static final int SLIDING_MENU_HELP = 5;
	
	protected ActionBar actionBar;
	
	protected View slidingMenuLayout;
	
	/**
	 * Guards switchSlidingMenu. It is set when either animation starts and cleared in each
	 * animation's onAnimationEnd.
	 */
	private boolean isSlidingMenuAnimationRunning;
	private ListView slidingMenuListView;
	/**
	 * This list is handed to the adapter and later edited in place by updateMenu, and the
	 * copy-on-write list lets it be iterated while it changes.
	 */
	private final List<SlidingMenuItem> slidingMenuItems = new CopyOnWriteArrayList<SlidingMenuItem>();
	private Map<Integer, Integer> mapMenuItems;
	private Animation showSlidingMenuAnimation;
	private Animation hideSlidingMenuAnimation;
	
	private SlidingMenuAdapter slidingMenuAdapter;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initActionBar();
		initSlidingMenu();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		invalidateOptionsMenu();
	}
	
	@Override
	protected void onPause() {
		// Starts the hide animation if the menu is open when the screen is paused.
		if (isSlidingMenuShown()) {
			switchSlidingMenu();
		}
		super.onPause();
	}
	
	protected void initActionBar() {
		actionBar = getSupportActionBar();
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setIcon(R.drawable.logo);
	}
	
	protected void initSlidingMenu() {
		LayoutInflater inflater = LayoutInflater.from(this);
        slidingMenuLayout = inflater.inflate(R.layout.sl_menu, null);
        // Inflated with no parent, so the layout's root size is set here, where the screens keep it.
        slidingMenuLayout.setLayoutParams(new ViewGroup.LayoutParams((int) AppUtil.getDimenRes(R.dimen.sl_menu_width), ViewGroup.LayoutParams.MATCH_PARENT));
        slidingMenuListView = (ListView)slidingMenuLayout.findViewById(R.id.sl_menu_lv);
        
        // The animations and items must exist before the adapter is built over the same list, or
        // switchSlidingMenu and the list would have nothing to use.
        initShowSlidingMenuAnimation();
        initHideSlidingMenuAnimation();
        initSlidingMenuItems();
        slidingMenuAdapter = new SlidingMenuAdapter(this, 0, slidingMenuItems);
        slidingMenuListView.setAdapter(slidingMenuAdapter);
        // The adapter handles item clicks as well as rows.
        slidingMenuListView.setOnItemClickListener(slidingMenuAdapter);
	}
	
	private void initSlidingMenuItems() {
		slidingMenuItems.add(new SlidingMenuItem(R.string.sl_menu_profile, R.drawable.sl_menu_profile_icon_sel));
		slidingMenuItems.add(new SlidingMenuItem(R.string.sl_menu_messages, R.drawable.sl_menu_messages_icon_sel));
		slidingMenuItems.add(new SlidingMenuItem(R.string.sl_menu_check_in, R.drawable.sl_menu_checkin_icon_sel));
		slidingMenuItems.add(new SlidingMenuItem(R.string.sl_menu_raltatro, R.drawable.sl_menu_raltatro_icon_sel));
		slidingMenuItems.add(new SlidingMenuItem(R.string.sl_menu_help, R.drawable.sl_menu_help_icon_sel));
	}
	
	private void initHideSlidingMenuAnimation() {
		// Slides left by the menu width from its resting place. fillAfter holds it there until
		// onAnimationEnd hides the views.
		hideSlidingMenuAnimation = new TranslateAnimation(0.0f, -SLIDING_MENU_WIDTH_FOR_ANIMATION, 0.0f, 0.0f);
		hideSlidingMenuAnimation.setFillAfter(true);
		hideSlidingMenuAnimation.setDuration(SLIDING_MENU_ANIMATION_DURATION);
		hideSlidingMenuAnimation.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
				
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}
			
			@Override
			public void onAnimationEnd(final Animation animation) {
				// GONE on both views is what switchSlidingMenu and isSlidingMenuShown read as
				// closed.
				slidingMenuLayout.setVisibility(View.GONE);
				slidingMenuListView.setVisibility(View.GONE);
				isSlidingMenuAnimationRunning = false;
			}
		});
	}
	
	private void initShowSlidingMenuAnimation() {
		// The mirror of the hide slide: it starts one width off to the left and ends at rest.
		showSlidingMenuAnimation = new TranslateAnimation(-SLIDING_MENU_WIDTH_FOR_ANIMATION, 0.0f, 0.0f, 0.0f);
		showSlidingMenuAnimation.setFillAfter(true);
		showSlidingMenuAnimation.setDuration(SLIDING_MENU_ANIMATION_DURATION);
		showSlidingMenuAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}
			
			@Override
			public void onAnimationEnd(final Animation animation) {
				isSlidingMenuAnimationRunning = false;
			}
		});
	}
	
	public void switchSlidingMenu() {
		// Calls made during an animation are dropped, so two quick taps open the menu once and the
		// second tap does nothing.
		if (!isSlidingMenuAnimationRunning) {
			L.d("isSlidingMenuAnimationRunning: " + isSlidingMenuAnimationRunning);
			// Only the layout's visibility picks the direction. The views are made visible before
			// the slide so that the slide-in can be seen.
			if (slidingMenuLayout.getVisibility() == View.GONE) {
				L.d("sliding is gone");
				slidingMenuLayout.setVisibility(View.VISIBLE);
				slidingMenuListView.setVisibility(View.VISIBLE);
				slidingMenuLayout.startAnimation(showSlidingMenuAnimation);
			}
			else {
				L.d("sliding is not gone");
				slidingMenuLayout.startAnimation(hideSlidingMenuAnimation);
			}
			isSlidingMenuAnimationRunning = true;
		}
	}
	
	protected boolean isSlidingMenuShown() {
		return slidingMenuLayout.getVisibility() == View.VISIBLE && slidingMenuListView.getVisibility() == View.VISIBLE;
	}
	
	protected void updateMenu(int titleId, int currentSlidingItemId) {
		// A titleId of 0 keeps the current title.
		if (titleId != 0) {
			actionBar.setTitle(titleId);
		}
		
		int menuItemTitle;
        switch (currentSlidingItemId) {
	        case SLIDING_MENU_PROFILE:
				menuItemTitle = R.string.sl_menu_profile;
				break;
	        case SLIDING_MENU_MESSAGES:
				menuItemTitle = R.string.sl_menu_messages;
				break;
	        case SLIDING_MENU_CHECK_IN:
				menuItemTitle = R.string.sl_menu_check_in;
				break;
	        case SLIDING_MENU_RALTATRO:
				menuItemTitle = R.string.sl_menu_raltatro;
				break;
	        case SLIDING_MENU_HELP:
				menuItemTitle = R.string.sl_menu_help;
				break;
	        case SLIDING_MENU_NO_CHANGES:
				menuItemTitle = SLIDING_MENU_NO_CHANGES;
				break;
			default:
				menuItemTitle = SLIDING_MENU_NO_CHANGES;
				L.i("Activity with id " + currentSlidingItemId + " is not predefined");
	        	break;
        }
        
        for (SlidingMenuItem menuItem : slidingMenuItems) {
        	// Items are matched by their title resource id. For example, SLIDING_MENU_MESSAGES
        	// maps to sl_menu_messages, which activates the second item and clears the other four.
        	if(menuItem.getTitle() == menuItemTitle) {
        		menuItem.setActive(true);
        	}
        	else {
        		menuItem.setActive(false);
        	}
        }
        
        // Redraws the list so the new active flags show.
        slidingMenuAdapter.notifyDataSetChanged();
	}
	
	protected void updateTitle(int titleId) {
		actionBar.setTitle(titleId);
	}
	
	protected void updateTitle(String title) {
		actionBar.setTitle(title);
	}
	
	protected void updateIcon(int iconId) {
		actionBar.setIcon(iconId);
	}
	
	protected void startHomeActivity() {
		// CLEAR_TOP drops any activities above an existing MainActivity, and finish() also ends
		// this one.
		startActivity(new Intent(this, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
		finish();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
 		// The action bar home icon toggles the menu instead of navigating up.
 		case android.R.id.home:
 			switchSlidingMenu();
 			break;
 		default:
 			result = super.onOptionsItemSelected(item);
 		}

		return result;
	}
	
	@Override
	public void onBackPressed() {
		// isShown also requires every ancestor to be visible, unlike isSlidingMenuShown, and an
		// open menu is closed instead of leaving the screen.
		if (slidingMenuLayout.isShown()) {
			switchSlidingMenu();
		}
		else {
			super.onBackPressed();
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result;
		switch (keyCode) {
		// The menu key toggles the sliding menu and is reported as handled.
		case KeyEvent.KEYCODE_MENU : 
			switchSlidingMenu();
			result = true;
			break;
		default:
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}
}
