/*
 * Only a 200 status swaps the menu icon back to the plain favourite picture; every failure toast
 * comes from StatusRespListener.
 */
package com.raltatro.http.response.listeners;

import com.actionbarsherlock.view.MenuItem;
import com.raltatro.R;

/**
 * Marks the menu item, if there is one, as not favourite once the server has removed the profile.
 */
public class DeleteFromFavoriteRespListener extends StatusRespListener {

	private final MenuItem item;

	public DeleteFromFavoriteRespListener(MenuItem item) {
		this.item = item;
	}

	@Override
	protected void onSuccess() {
		// The constructor accepts a null item, and then success just skips the icon change.
		if (item != null) {
			item.setIcon(R.drawable.favorite_01);
		}
	}
}
