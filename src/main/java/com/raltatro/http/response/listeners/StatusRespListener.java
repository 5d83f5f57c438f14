/*
 * Turns a Response into one of three outcomes and calls the subclass hook onSuccess only for the
 * exact code string "200"; subclasses supply nothing but that hook.
 */
package com.raltatro.http.response.listeners;

import com.raltatro.R;
import com.raltatro.http.response.Response;
import com.raltatro.util.AppUtil;

/**
 * Shared by the favourite and black list listeners: success on code 200, the server's message
 * otherwise, a server error when there is no answer.
 */
abstract class StatusRespListener implements ResponseListener {

	@Override
	public void onTaskComplete(Response result) {
		// Checked first so the later getServerStatus calls never dereference null.
		if (result == null || result.getServerStatus() == null) {
			AppUtil.showLongToast(R.string.error_server);
		} else if ("200".equals(result.getServerStatus().getCode())) {
			onSuccess();
		} else {
			AppUtil.showLongToast(result.getServerStatus().getMessage());
		}
	}

	@Override
	public void onTaskCancelled() {
	}

	protected abstract void onSuccess();
}
