/*
 * The item is optional: with null only the server call matters. The icon changes only on success,
 * so a failed add leaves the old icon as it was.
 */
package com.raltatro.http.response.listeners;

import com.actionbarsherlock.view.MenuItem;
import com.raltatro.R;

/**
 * Marks the menu item, if there is one, as favourite once the server has added the profile.
 */
public class AddToFavoriteRespListener extends StatusRespListener {

	private final MenuItem item;

	public AddToFavoriteRespListener(MenuItem item) {
		this.item = item;
	}

	@Override
	protected void onSuccess() {
		if (item != null) {
			item.setIcon(R.drawable.favorite);
		}
	}
}
