/*
 * Shows another user's profile from values passed in the launching intent, with a swipeable photo
 * gallery that opens single photos full screen and menu toggles for favourite and block. onCreate
 * finds the views, fills them from the extras, then builds the gallery from the photo list those
 * extras supplied. Each resume fetches the favourites list and the black list again. Their
 * listeners set isFavoriteContact and isBlockedContact, which the options menu reads for its icons
 * and which the toggles flip. A separate check-in lookup enables the check-in row only when the
 * server answers 200.
 */
package com.raltatro.gui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.raltatro.R;
import com.raltatro.gui.AbstractFragmentActivity;
import com.raltatro.gui.adapters.MyGalleryAdapter;
import com.raltatro.gui.components.MyGallery;
import com.raltatro.helpers.ApiManager;
import com.raltatro.helpers.DistanceFormatter;
import com.raltatro.http.UrlHandler;
import com.raltatro.http.request.BlackListID;
import com.raltatro.http.request.CheckInByProfileRequest;
import com.raltatro.http.request.Profile;
import com.raltatro.http.request.Request;
import com.raltatro.http.response.CheckInByProfileResponse;
import com.raltatro.http.response.FavouriteListResponse;
import com.raltatro.http.response.Response;
import com.raltatro.http.response.SearchProfilesResponse;
import com.raltatro.http.response.ServerStatus;
import com.raltatro.http.response.listeners.AddToBlockRespListener;
import com.raltatro.http.response.listeners.AddToFavoriteRespListener;
import com.raltatro.http.response.listeners.DeleteFromBlockRespListener;
import com.raltatro.http.response.listeners.DeleteFromFavoriteRespListener;
import com.raltatro.http.response.listeners.ResponseListener;
import com.raltatro.util.AppUtil;
import com.raltatro.util.L;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class ProfileActivity extends AbstractFragmentActivity {
	private static final String TAG = ProfileActivity.class.getSimpleName();
	
	private MyGallery coverFlow;
	private MenuItem heart;
	private MenuItem block;
	private TextView birthday;
	private TextView ethnicity;
	private TextView location;
	private TextView distance;
	private TextView cityText;
	private TextView lookingText;
	private TextView aboutText; 
	
	private TextView checkIn;
	private TextView lastVisit;
	
	private RelativeLayout checkInLayout;
	private ImageView checkInArrow;
	
	
	//Parsed Data
	private MyGalleryAdapter photoAdapter;
	/**
	 * Avatar paths relative to UrlHandler.BASE_URL, taken from the "profile_avatars_" extra; empty
	 * entries mark slots without a photo.
	 */
	private ArrayList<String> myPhotos;
	Bundle extras;	
	private String profileId;
	private String titleUserName;
	
	// store check in location response
	private CheckInByProfileResponse myCheckInResponse;
	
	final int DIALOG_PHOTO = 1;
	
	// response listeners

	ResponseListener favoriteContactsListener = new ResponseListener() {
		
		@Override
		public void onTaskCancelled() {	
		}
		
		@Override
		public void onTaskComplete(Response result) {
			
			if (result != null && result.getServerStatus() != null) {
				
				// 301: session has expired
				if (Integer.parseInt(result.getServerStatus().getCode()) == 301) {
							
					AppUtil.showLongToast(result.getServerStatus().getMessage());

					// The login screen is opened on top, and this activity is not finished.
					Intent intent = new Intent(
							ProfileActivity.this,
							LoginActivity.class);
					startActivity(intent);
					
				} else {
					// Any status other than 301 is read as a favourites list. Each entry whose PI
					// equals profileId marks this profile as a favourite. The flag is only ever
					// raised here, so a profile missing from the list keeps the value it got from
					// the extras or an earlier toggle.
					FavouriteListResponse favouriteResponse = (FavouriteListResponse) result;
								
					for (FavouriteListResponse.FavouriteProfile favProfile :favouriteResponse.getFavouritePIList() ) 
						if (favProfile.PI.equals(profileId)) {
							// the menu, when made later, takes its icon from the flag
							if (heart != null) {
								heart.setIcon(R.drawable.favorite);
							}
							isFavoriteContact = true;
						}
				}
			}
			
		}
	};
	
	ResponseListener blockContactsListener = new ResponseListener() {
		
		@Override
		public void onTaskCancelled() {	
		}
		
		@Override
		public void onTaskComplete(Response result) {
			
			if (result != null && result.getServerStatus() != null) {
				
				// 301: session has expired
				if (Integer.parseInt(result.getServerStatus().getCode()) == 301) {
							
					AppUtil.showLongToast(result.getServerStatus().getMessage());

					Intent intent = new Intent(
							ProfileActivity.this,
							LoginActivity.class);
					startActivity(intent);
					
				} else {
					// Works like the favourites listener, but matches getProfileID() of each
					// black-listed profile and raises isBlockedContact.
					SearchProfilesResponse blackListResponse =(SearchProfilesResponse) result;
							
					for (Profile blockProfile : blackListResponse.getListProfiles()) {	
						if (blockProfile.getProfileID().equals(profileId)) {
							if (block != null) {
								block.setIcon(R.drawable.blocked);
							}
							isBlockedContact = true ;
						}
					}
				}
			}
			
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.act_profile);

		// Order matters: initUI finds the views that getExtrasValues writes into, and
		// getExtrasValues fills myPhotos, which setupCoverFlow hands to the adapter.
		initUI();
		getExtrasValues();
		setupCoverFlow();
	}
	
	private void getExtrasValues(){
		extras = getIntent().getExtras();

		if (extras != null) {
			// All fields, profileId included, are read only when "profile_name" is present.
			if (extras.containsKey("profile_name")) {
				profileId = extras.getString("profile_id");
				titleUserName = extras.getString("profile_name");
				setEthicityValue(extras.getInt("profile_ethnicity"));
				location.setText(extras.getString("profile_location"));
				cityText.setText(extras.getString("profile_city"));
				lookingText.setText(extras.getString("profile_looking"));
				String from = extras.getString("profile_visit");
				lastVisit.setText(convertTime(from));
				distance.setText(DistanceFormatter.formatDistance(extras.getDouble("profile_distance")));
				aboutText.setText(extras.getString("profile_about"));
				myPhotos =  extras.getStringArrayList("profile_avatars_");
				birthday.setText(getParseDate());
				actionBar.setTitle(titleUserName);
				isFavoriteContact = extras.getBoolean("myfav");
			}
		}
		
		// Sent even when the extras were absent, in which case profileId is still null.
		sendMyCheckInLocationRequest();
	}
	
	/**
	 * Parses the time as UTC but formats it with a formatter left in the device's default zone.
	 * For example, 12:00:00 UTC shows as 14:00:00 on a device at UTC+2. Null or unparseable input
	 * is logged, and the method returns an empty string.
	 */
	private String convertTime(String from) {
		// Initialize dateformat
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

		// Convert it to parse
		Date testDate = null;
		try {
			testDate = sdf.parse(from);
		} catch (Exception e) {
			L.e(e);
		}

		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return testDate == null ? "" : formatter.format(testDate);
	}
	
	
	@Override
	protected void onResume() {
		// Fetching on every resume, not only in onCreate, lets the flags and icons catch up with
		// changes made on other screens.
		favouriteRequest();
		blockRequest();
		super.onResume();
	}

	
	//API method for fill information
	private void favouriteRequest() {

		// if no network connection then show error message
		if (!AppUtil.hasInternetConnection()) {

			L.d(R.string.error_internet_connection);
			// Offline, the favourites lookup logs and shows a toast, and the flags keep their
			// current values.
			AppUtil.showShortToast(R.string.error_internet_connection);

		// otherwise send network request
		} else {
			ApiManager apiManager = new ApiManager(new Request(), favoriteContactsListener);
			apiManager.getFavoriteContactsRaltaTro();
		}
	}
	
	//API method for fill information
	private void blockRequest() {

		// if no network connection then show error message
		if (!AppUtil.hasInternetConnection()) {

			L.d(R.string.error_internet_connection);
			AppUtil.showShortToast(R.string.error_internet_connection);

		// otherwise send network request
		} else {
			ApiManager apiManager = new ApiManager(new Request(), blockContactsListener);
			apiManager.getBlackList();
		}
	}
	
	/**
	 * The position is an index into R.array.ethnicity; for example, 2 shows the array's third
	 * entry. A negative or too-large position leaves the text unchanged.
	 */
	private void setEthicityValue(int ethnicityPosition) {
		String[] ethnicities = getResources().getStringArray(R.array.ethnicity);
		for (int i=0; i <ethnicities.length;i++ ) {
			if (i==ethnicityPosition) ethnicity.setText(ethnicities[i]);
		}
	}
	
	/**
	 * Reads "profile_birthday", so it needs extras to be set first. It reformats "yyyy-MM-dd" into
	 * a month abbreviation, day and year. The output formatter uses the default locale, so the
	 * month name follows the device language. A parse failure yields an empty string.
	 */
	private String getParseDate() {
		
		String serverDate = extras.getString("profile_birthday");
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
		Date testDate = null;
		try {
			testDate = sdf.parse(serverDate);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		SimpleDateFormat formatter = new SimpleDateFormat("MMM dd, yyyy");
		return testDate == null ? "" : formatter.format(testDate);
		
	}
	
	/**
	 * Only finds views and sets up touch handling; the text is filled in later by getExtrasValues.
	 */
	protected void initUI() {
		
		updateMenu(0, SLIDING_MENU_NO_CHANGES);
		
		ViewGroup rootLayout = (ViewGroup)findViewById(R.id.act_profile_root_rl);
		rootLayout.addView(slidingMenuLayout);
		
		coverFlow = (MyGallery) findViewById(R.id.act_profile_coverflow);
		showFullPhoto(coverFlow);
		
		birthday = (TextView) findViewById(R.id.act_profile_user_birthday);
		ethnicity = (TextView) findViewById(R.id.act_profile_user_ethnicity);
		location = (TextView) findViewById(R.id.act_profile_user_location);
		distance = (TextView) findViewById(R.id.act_profile_user_distance);
		cityText = (TextView) findViewById(R.id.act_profile_user_city);
		lookingText = (TextView) findViewById(R.id.act_profile_user_looking_for);
		aboutText = (TextView) findViewById(R.id.act_profile_user_about);
		
		checkIn = (TextView) findViewById(R.id.act_profile_user_checkin);
		lastVisit = (TextView) findViewById(R.id.act_profile_last_visit);
		checkInLayout = (RelativeLayout) findViewById(R.id.act_profile_user_checkin_rl);
		checkInArrow = (ImageView) findViewById(R.id.act_profile_user_checkin_img);

		// disable checkin layout by default
		checkInLayout.setEnabled(false);
	}
	
	private void showFullPhoto(MyGallery coverFlow) {
		
		
		coverFlow.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				
				// While a finger is down, the parent is asked not to intercept, so horizontal
				// swipes stay with the gallery instead of an enclosing scrolling view. The request
				// is lifted on ACTION_UP.
				v.getParent().requestDisallowInterceptTouchEvent(true);
                switch ( event.getAction() & MotionEvent.ACTION_MASK ) {
                case MotionEvent.ACTION_UP:
                        v.getParent().requestDisallowInterceptTouchEvent(false);
                        break; 
                    }
				
				
				
				// Returning false leaves the event to the gallery's own scrolling and item-click
				// handling.
				return false;
			}
		});
		
		coverFlow.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				
				// Paths of length 0 or 1 are treated as empty slots and ignored. Others are
				// prefixed with BASE_URL to form the full address passed to PhotoActivity.
				if (myPhotos.get(position).length() > 1) {
					startPhotoActivity(UrlHandler.BASE_URL + myPhotos.get(position));
				}
			}
		});
	}
	
	private void setupCoverFlow() {
		photoAdapter = new MyGalleryAdapter(ProfileActivity.this, myPhotos);
		coverFlow.setAdapter(photoAdapter);
		// Opens the gallery on the first slot that holds a photo rather than always on slot 0.
		coverFlow.setSelection(showPositionWithPhoto(myPhotos), true);
	}
	
	/**
	 * Returns the index of the first non-empty avatar. For example, ["", "", "a.jpg"] gives 2. An
	 * empty list, or one with only empty strings, gives 0.
	 */
	private int showPositionWithPhoto(ArrayList<String> avatarsForSelection ) {

		for (int i=0; i < avatarsForSelection.size() ; i++) {
			String avatar = avatarsForSelection.get(i);
			if (!avatar.isEmpty()) {
				return i;
			}
		}
		return 0;
	}
	
	// listener for send message button
	public void onClickSendMessageButton(View view) {
		
		// A blocked contact cannot be messaged. Otherwise ChatActivity receives the profile id and
		// the current favourite flag.
		if (isBlockedContact) {
			AppUtil.showLongToast(R.string.unblock_this_person_if_you_wish_to_send_a_message);
		}
		else {
			Intent intent = new Intent(ProfileActivity.this, ChatActivity.class);
			intent.putExtra("profile_id", profileId);
			intent.putExtra("profile_favorite", isFavoriteContact);
			startActivity(intent);	
		}	
	}
	
	/**
	 * Both start false and are set by the extras ("myfav"), the list listeners and the menu
	 * toggles. onCreateOptionsMenu reads them when it builds its icons.
	 */
	private boolean isBlockedContact;
	private boolean isFavoriteContact;
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		// Items are added in a fixed order, so the favourite is index 0 and the block is index 1.
		// They are kept in heart and block so that list replies arriving after the menu exists can
		// change their icons. Replies that arrive earlier only set the flags, which are read here.
		menu.add("Favourite")  		
				.setIcon(isFavoriteContact ? R.drawable.favorite : R.drawable.favorite_01)
				.setOnMenuItemClickListener(favouriteClickListener)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		heart = menu.getItem(0);

		menu.add("Block User") 
				.setIcon(isBlockedContact ? R.drawable.blocked : R.drawable.not_blocked)
				.setOnMenuItemClickListener(blockClickListener)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				
		block = menu.getItem(1);
		return true;
	}
	
	private MenuItem.OnMenuItemClickListener favouriteClickListener = new MenuItem.OnMenuItemClickListener() {
		
		@Override
		public boolean onMenuItemClick(MenuItem item) {
			changeHeartState(item);
			return true;
		}

	};
	
	private MenuItem.OnMenuItemClickListener blockClickListener = new MenuItem.OnMenuItemClickListener() {
		
		@Override
		public boolean onMenuItemClick(MenuItem item) {
			changeBlockState(item);
			return true;
		}
		
	};
	
	/**
	 * The flag flips as soon as the request is sent, not when the reply comes. The shared
	 * RaltaTroActivity.favouriteSet is updated too, when it exists. Unlike the block toggle, the
	 * icon is not changed here; the menu item is handed to the response listener.
	 */
	private void changeHeartState(MenuItem item) {
		
		Profile request = new Profile();
		request.setProfileID(profileId);
		
		if (isFavoriteContact) {
			
			ApiManager apiManager = new ApiManager(request, new DeleteFromFavoriteRespListener(item));
			apiManager.deleteFromFavorite();
			
			if (RaltaTroActivity.favouriteSet != null) {
				RaltaTroActivity.favouriteSet.remove(profileId);
			}
			
			isFavoriteContact = false;
		}
		
		else {
			
			ApiManager apiManager = new ApiManager(request, new AddToFavoriteRespListener(item));
			apiManager.addToFavorite();
			
			if (RaltaTroActivity.favouriteSet != null) {
				RaltaTroActivity.favouriteSet.add(profileId);
			}
			
			isFavoriteContact = true;
		}
	}
	
	/**
	 * The icon and the flag both change at once, before the server replies. A second tap sends the
	 * opposite request.
	 */
	private void changeBlockState(MenuItem item) {
		
		BlackListID request = new BlackListID();
		request.PI = profileId;
		
		if (isBlockedContact) {
			
			item.setIcon(R.drawable.not_blocked);
			ApiManager apiManager = new ApiManager(request, new DeleteFromBlockRespListener());
			apiManager.removeFromBlackList();
			
			isBlockedContact = false;
		}
		
		else {
			
			item.setIcon(R.drawable.blocked);
			ApiManager apiManager = new ApiManager(request, new AddToBlockRespListener());
			apiManager.addToBlackList();
			
			isBlockedContact = true;
		}
	}
	
	private void startPhotoActivity(String url) {

		Intent intent = new Intent(this, PhotoActivity.class);
		intent.putExtra(PhotoActivity.PHOTO_URL, url);
		startActivity(intent);
	}
	
	/**
	 * Offline, this only logs, with no toast, so the check-in row stays disabled as initUI left
	 * it.
	 */
	private void sendMyCheckInLocationRequest() {
		
		// is not network connection then show error message
		if (!AppUtil.hasInternetConnection()) {
			
			L.d(R.string.error_internet_connection);
		} 
		
		// otherwise send network request
		else {
			
			ApiManager apiManager = new ApiManager(
					new CheckInByProfileRequest(profileId),
					new ResponseListener() {

						@Override
						public void onTaskComplete(Response result) {
							if (result != null) {
								
								ServerStatus status = result.getServerStatus();
								
								// Checked before parsing the code, because the 301 test below
								// needs a status.
								if (result.getServerStatus() == null) {
									AppUtil.showLongToast(R.string.error_server);
								}
								// 301: session has expired
								else if (Integer.parseInt(result.getServerStatus().getCode()) == 301) {
									
									AppUtil.showLongToast(result.getServerStatus().getMessage());

									Intent intent = new Intent(
											ProfileActivity.this,
											LoginActivity.class);
									startActivity(intent);
									
								} else {
									
									// success
									if (Integer.parseInt(status.getCode()) == 200) {
										
										checkIn.setText(R.string.act_profile_chekin_place);
										myCheckInResponse = (CheckInByProfileResponse)result;
										checkInArrow.setVisibility(View.VISIBLE);
										checkInLayout.setEnabled(true);
									} 
									
									// check in not found
									else if (status.getCode().equals("210")) {
										checkInLayout.setEnabled(false);
										checkInArrow.setVisibility(View.INVISIBLE);
									}
								}
							} else {
								AppUtil.showLongToast(R.string.error_server);
							}
						}

						@Override
						public void onTaskCancelled() {
						}	
					});
			apiManager.getCheckInByProfile();
		}
	}
	
	/**
	 * Passes the stored check-in response, which is set only after a 200 reply. Any exception
	 * while starting the activity is logged and shown as a server error.
	 */
	public void onCheckInClick(View v) {

		try {
			startActivity(new Intent(this, CheckInInLocationActivity.class)
						.putExtra(CheckInInLocationActivity.EXTRA_CHECK_IN_BY_PROFILE_LOCATION, myCheckInResponse));
		} catch (Exception e) {
			L.e(R.string.error_server);
			AppUtil.showLongToast(R.string.error_server);
		}
	}
}
