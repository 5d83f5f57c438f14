/*
 * Checks a registration field when it loses focus. An empty field gets an error mark and no
 * request. A filled user-name or email field has its value sent to the server to ask whether it is
 * already taken, with the tick hidden and a progress bar shown while CheckIsFieldFreeRespListener
 * waits for the reply.
 */
package com.raltatro.helpers;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.raltatro.R;
import com.raltatro.gui.components.ProfileItemView;
import com.raltatro.http.request.ProfileRequest;
import com.raltatro.http.response.listeners.CheckIsFieldFreeRespListener;
import com.raltatro.util.AppUtil;
import com.raltatro.util.L;

public class ProfileItemOnFocusListener implements View.OnFocusChangeListener {
    
    private ProfileItemView profileItemView;
    /**
     * One request per listener, refilled with the field's current text before each check.
     */
    private ProfileRequest request;

	
	public ProfileItemOnFocusListener(ProfileItemView profileItemView){
		this.profileItemView = profileItemView;
    	request = new ProfileRequest();

	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
        // With no connection the toast appears on every focus change, whether the field gains or
        // loses focus.
        if (!AppUtil.hasInternetConnection()) {
            L.d(R.string.error_internet_connection);
            AppUtil.showShortToast(R.string.error_internet_connection);
            
        } else if (!hasFocus) {
            if (!isEmptyField()) {
            	profileItemView.getEditField().setError(null);
			} else {
				profileItemView.getEditField().setError(AppUtil.getStringRes(R.string.error_empty_field));
				profileItemView.getImageView().setVisibility(View.INVISIBLE);
				// Returning here means no server check runs for an empty field.
				return;
			}

			switch (profileItemView.getId()) {
			case R.id.act_registration_user_name:
				request.setUserName(profileItemView.getText());
				getApiManager().checkIsUserNameFree();
				break;
			case R.id.act_registration_email:
				request.setEmail(profileItemView.getText());
				getApiManager().checkIsEmailFree();
				break;

			// Fields with other ids only get their error cleared.
			default:
				break;
			}
		}
    }
	
	/**
	 * Hides the tick and shows the progress bar before the check is sent. The new ApiManager's
	 * listener gets the same view so it can update it.
	 */
	private ApiManager getApiManager() {

		ImageView okayImageView = profileItemView.getImageView();
		ProgressBar checkStateProgressBar = profileItemView.getProgressBar();

		if (okayImageView.getVisibility() == View.VISIBLE) {
			okayImageView.setVisibility(View.INVISIBLE);
		}

		checkStateProgressBar.setVisibility(View.VISIBLE);

		return new ApiManager(request, new CheckIsFieldFreeRespListener(
				profileItemView));
	}
    
	private boolean isEmptyField() {
		return profileItemView.getText().isEmpty();
	}
    
    
    
}
