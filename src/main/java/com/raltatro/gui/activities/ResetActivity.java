/*
 * Lets a user request a password reset by email. The button handler checks that the field is not
 * empty and passes AppUtil.isValidEmail, then sendRequestResetPassword checks connectivity and
 * sends a ProfileRequest carrying only the email through ApiManager.restorePassword. resetListener
 * reports the outcome and returns to MainActivity only on HTTP 200.
 */
package com.raltatro.gui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.raltatro.R;
import com.raltatro.gui.AbstractFragmentActivity;
import com.raltatro.helpers.ApiManager;
import com.raltatro.http.request.ProfileRequest;
import com.raltatro.http.response.Response;
import com.raltatro.http.response.listeners.ResponseListener;
import com.raltatro.util.AppUtil;
import com.raltatro.util.L;

public class ResetActivity extends AbstractFragmentActivity {

	public Button cancelButton, resetPasswordButton;
	public EditText emailEditText;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_reset);
		initUI();
	}

	private void initUI() {
		emailEditText = (EditText) findViewById(R.id.act_reset_mail_et);
		cancelButton = (Button) findViewById(R.id.act_reset_but_cancel);
		resetPasswordButton = (Button) findViewById(R.id.act_reset_but_reset_password);
		// actionBar is inherited from the base activity; hiding it leaves the form and its two
		// buttons as the whole screen.
		actionBar.hide();
	}

	public void onClickResetPasswordButton(View v) {
		String email = emailEditText.getText().toString();
		// Checks run in order: empty email first, then format, so an empty field gets its own
		// message instead of the invalid-email one.
		if (emailEditText.getText().toString().isEmpty()) {
			AppUtil.showLongToast("Please, enter your email.");
		} else if (!AppUtil.isValidEmail(email)) {
			AppUtil.showLongToast(R.string.act_reset_not_valid_email);
		} else {
			sendRequestResetPassword();
		}
	}

	private void sendRequestResetPassword() {
		if (!AppUtil.hasInternetConnection()) {
			L.d(R.string.error_internet_connection);
			AppUtil.showShortToast(R.string.error_internet_connection);
		} else {
			ProfileRequest request = new ProfileRequest();
			request.setEmail(emailEditText.getText().toString());

			ApiManager apiManager = new ApiManager(request, resetListener);
			apiManager.restorePassword();
		}
	}

	ResponseListener resetListener = new ResponseListener() {
		@Override
		public void onTaskComplete(Response result) {
			try {
				// Success depends only on the HTTP status; any other status asks the user to retry
				// and stays on this screen.
				if (result.getHttpStatus() == 200) {
					AppUtil.showShortToast("Your password has been sent to your email.");
					startActivity(new Intent(ResetActivity.this, MainActivity.class));
				} else {
					AppUtil.showShortToast("Please, retry reset password.");
				}
			} catch (Exception e) {
				L.e(e);
				AppUtil.showLongToast(R.string.error_server);
				L.e(R.string.error_server);
			}
		}

		@Override
		public void onTaskCancelled() {
			AppUtil.showShortToast("onTaskCancelled");
		}
	};

	/**
	 * Cancel starts MainActivity without finishing this activity.
	 */
	public void onClickCancelButton(View v) {
		startActivity(new Intent(ResetActivity.this, MainActivity.class));
	}
}
