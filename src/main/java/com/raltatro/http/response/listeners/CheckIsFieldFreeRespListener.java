/*
 * Tied to one ProfileItemView. The spinner is hidden on every outcome, including cancel, and the
 * tick and the field's error always change together.
 */
package com.raltatro.http.response.listeners;

import android.view.View;

import com.raltatro.R;
import com.raltatro.gui.components.ProfileItemView;
import com.raltatro.http.response.Response;
import com.raltatro.util.AppUtil;

/**
 * Shows the tick on the field when the server says the user name or email is free, and the
 * server's message as the field's error when it is taken.
 */
public class CheckIsFieldFreeRespListener implements ResponseListener {

	private final ProfileItemView profileItemView;

	public CheckIsFieldFreeRespListener(ProfileItemView profileItemView) {
		this.profileItemView = profileItemView;
	}

	@Override
	public void onTaskComplete(Response result) {
		profileItemView.getProgressBar().setVisibility(View.GONE);
		// With no answer or no status there is a toast, and the field's error and tick stay as
		// they were.
		if (result == null || result.getServerStatus() == null) {
			AppUtil.showLongToast(R.string.error_server);
		} else if ("200".equals(result.getServerStatus().getCode())) {
			// Clears any earlier taken error before the tick is shown.
			profileItemView.getEditField().setError(null);
			profileItemView.getImageView().setVisibility(View.VISIBLE);
		} else {
			profileItemView.getEditField().setError(result.getServerStatus().getMessage());
			// INVISIBLE rather than GONE keeps the tick's space, so the field doesn't shift.
			profileItemView.getImageView().setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public void onTaskCancelled() {
		profileItemView.getProgressBar().setVisibility(View.GONE);
	}
}
