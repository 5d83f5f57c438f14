/*
 * Shows the splash layout, adjusts the AndroidQuery cache, then after DELAY either logs the last
 * user back in or opens MainActivity. The delayed work is a Runnable posted to a Handler; both are
 * kept in fields so onBackPressed can remove the pending Runnable. Session restore is chosen only
 * when there is an internet connection and the stored last user is not an empty string.
 */
package com.raltatro.gui.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.androidquery.util.AQUtility;
import com.raltatro.R;
import com.raltatro.helpers.LogInProcedure;
import com.raltatro.util.AppUtil;
import com.raltatro.util.L;
import com.raltatro.util.Preferences;

import java.io.File;

/**The starting screen. After a delay it opens the main menu of raltatro
or restores the last user session.*/
public class SplashActivity extends Activity {

	/** Milliseconds of delay before leaving the splash screen*/
	public static final long DELAY = 4000L;

	/** Bytes in one megabyte, used for cache sizes*/
	private static final int MEGABYTE = 1024 * 1024;

	/**
	 * Holds whichever Runnable onCreate scheduled; onBackPressed needs this same instance to
	 * cancel it.
	 */
	private Runnable starterOfHomeActivity;
	private Handler delayedStartHandler; // Handler for delayed start
											// runnable.

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_splash);
		checkCache();

		if (AppUtil.hasInternetConnection() && !Preferences.getLastUser().equals("")) {
			startRestoredSession();
		} else {
			startHomeActivity();
		}
	}

	/**If the AndroidQuery cache is already on the external storage, it is trimmed when it exceeds
	100 megabytes. Otherwise, if the external storage is mounted, the internal cache is cleaned and
	moved to the external storage; if not, the internal cache is limited to 20 megabytes.
	*/
	private void checkCache() {
		File externalCacheFile = new File(AppUtil.getAppExternalDataDirectory());
		if (AQUtility.getCacheDir(this).equals(externalCacheFile)) {
			L.d("Cache is on the external storage");
			// With the cache on external storage, AndroidQuery cleans it once it passes 100 MB
			// (104857600 bytes) and trims it down to 75 MB (3 x 25 MB).
			AQUtility.cleanCacheAsync(AppUtil.getContext(), 100 * MEGABYTE, 3 * 25 * MEGABYTE);
		} else {
			L.d("Cache is on the internal storage");
			if (AppUtil.isMediaStorageMounted()) {
				L.d("Cleaning cache and replacing folder to the external storage");
				// A trigger of 1 byte with a target of 0 empties any non-empty internal cache
				// before the directory is switched to external storage.
				AQUtility.cleanCacheAsync(AppUtil.getContext(), 1, 0);
				AQUtility.setCacheDir(externalCacheFile);
			} else {
				L.d("Unable to replace cache to the external storage");
				// Without mounted external storage the internal cache is cleaned once it passes 20
				// MB, down to zero.
				AQUtility.cleanCacheAsync(AppUtil.getContext(), 20 * MEGABYTE, 0);
			}
		}
	}

	/**Opens MainActivity after the delay*/
	private void startHomeActivity() {
		delayedStartHandler = new Handler();
		starterOfHomeActivity = new Runnable() {
			@Override
			public void run() {
				startActivity(new Intent(SplashActivity.this, MainActivity.class));
				finish();
			}
		};
		delayedStartHandler.postDelayed(starterOfHomeActivity, DELAY);
	}

	/** Logs in the last user after the delay */
	private void startRestoredSession() {
		delayedStartHandler = new Handler();
		starterOfHomeActivity = new Runnable() {
			@Override
			public void run() {
				// The session is restored through LogInProcedure, given this activity; the splash
				// screen is not finished here.
				new LogInProcedure(SplashActivity.this);
			}
		};
		delayedStartHandler.postDelayed(starterOfHomeActivity, DELAY);
	}

	/**
	 * Cancels the delayed start and closes the splash screen.
	 */
	@Override
	public void onBackPressed() {
		// One of the two start methods always runs in onCreate, so the handler and Runnable are
		// set here; removing the callback keeps the delayed start from opening a screen after the
		// user has left.
		delayedStartHandler.removeCallbacks(starterOfHomeActivity);
		finish();
	}
}
