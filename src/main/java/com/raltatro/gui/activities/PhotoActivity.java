/*
 * Shows one photo full screen in a zoomable view, taking its address from the intent extra keyed
 * by PHOTO_URL. A copy already in AQuery's file cache is shown directly; otherwise the photo is
 * loaded from the address.
 */
package com.raltatro.gui.activities;

import android.content.Intent;
import android.os.Bundle;

import com.androidquery.AQuery;
import com.raltatro.R;
import com.raltatro.gui.AbstractFragmentActivity;

import java.io.File;

public class PhotoActivity extends AbstractFragmentActivity {

	private Intent intent;
	private String photoURL;
	private AQuery aQuery;
	private TouchImageView photoImage;
	public static final String PHOTO_URL = "photoOnServerPath";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_show_photo);
		
		init();
		showPhotoWithAndroidQuery();
		
	}

	private void init() {
		
		aQuery = new AQuery(this);
		intent = getIntent();
		photoImage = (TouchImageView) findViewById(R.id.full_photo);
		photoImage.setMaxZoom(4f);
		photoURL = intent.getStringExtra(PHOTO_URL);
		actionBar.hide();
	}

	private void showPhotoWithAndroidQuery() {
		// When no cached copy exists, the image is downloaded with both memory and file caching
		// on, so the next opening uses the cached branch.
		File imageFile = aQuery.getCachedFile(photoURL);
		
		if (imageFile == null) {
			aQuery.id(photoImage).image(photoURL, true, true, 0, 0, null, 0);
		}
		else {
			aQuery.id(photoImage).image(imageFile, 0);
		}
	}

}
