/*
 * Shows the user's current check-in and a list of places around the device, switchable between
 * nearby locations from the app's API and recommended locations fetched from a places URL. On a
 * fresh start three requests run in a chain: the profile check-in, then nearby locations for the
 * last known device location, then recommended locations. One progress dialog is shown at the
 * start and dismissed at the end of the chain or at any early stop. Both location lists are final
 * fields filled in place and shared with their adapters, and the list view shows one adapter at a
 * time, toggled from the action bar item. The lists, the check-in, the coordinates and the visible
 * list type are saved in the instance state and restored without network calls, and a successful
 * add-location result runs the chain again.
 */
package com.raltatro.gui.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.raltatro.R;
import com.raltatro.gui.AbstractFragmentActivity;
import com.raltatro.gui.adapters.NearbyLocationsAdapter;
import com.raltatro.gui.adapters.RecomendedLocationsAdapter;
import com.raltatro.helpers.ApiManager;
import com.raltatro.http.Web2;
import com.raltatro.http.request.CheckInByProfileRequest;
import com.raltatro.http.request.NearestLocationsRequest;
import com.raltatro.http.response.CheckInByProfileResponse;
import com.raltatro.http.response.NearByResponse;
import com.raltatro.http.response.RecomendedLocationsResponse;
import com.raltatro.http.response.Response;
import com.raltatro.http.response.listeners.ResponseListener;
import com.raltatro.util.AppUtil;
import com.raltatro.util.L;
import com.raltatro.util.LocationProvider;
import com.raltatro.util.Preferences;

import java.net.URLEncoder;
import java.util.ArrayList;

public class CheckInActivity extends AbstractFragmentActivity
{
  /**
   * Request code used when opening the add-location screen; only this request code paired with
   * RESULT_CODE_CHECKED_IN makes onActivityResult reload everything.
   */
  public static final int REQUEST_CODE_CHECKED_IN = 42;
  public static final int RESULT_CODE_CHECKED_IN = 43;

  /**
   * Markers written under KEY_LOCATIONS_TYPE to record which adapter the list view shows; both
   * differ from 0, the value getInt returns for a missing key.
   */
  private static final int NEARBY_LOCATIONS = 44;
  private static final int RECOMENDED_LOCATIONS = 45;

  private static final String KEY_RESPONSE_NEAR_BY_LOCATIONS = "key_response_near_by_locations";
  private static final String KEY_RESPONSE_RECOMENDED_LOCATIONS = "key_response_recomended_locations";
  private static final String KEY_RESPONSE_MY_CHECK_IN = "key_response_my_check_in";
  private static final String KEY_LONGITUDE = "key_longitude";
  private static final String KEY_LATITUDE = "key_latitude";
  private static final String KEY_LOCATIONS_TYPE = "key_locations_type";

  private TextView myLocationTitle;
  private TextView myLocationAddress;
  private TextView myLocationCheckedIn;

  private RelativeLayout myLocationLayout;
  private ListView nearbyLocationsListView;
  private TextView locationsListTitle;
  private TextView userNameLocationTitle;

  private NearbyLocationsAdapter nearbyLocationsAdapter;
  private RecomendedLocationsAdapter recomendedLocationsAdapter;

  /**
   * Both lists are passed to the adapter constructors and are only changed in place (clear,
   * addAll, then notifyDataSetChanged), so a rebuilt adapter sees the same data.
   */
  private final ArrayList<NearByResponse.Location> nearbyLocationsList = new ArrayList<NearByResponse.Location>();
  private final ArrayList<RecomendedLocationsResponse.RecomendedLocation> recomendedLocationsList = new ArrayList<RecomendedLocationsResponse.RecomendedLocation>();

  /**
   * Created once in initUI and shared by all three requests, so any step of the chain may dismiss
   * it.
   */
  private ProgressDialog progressDialog;
  private CheckInByProfileResponse myCheckInResponse;

  /**
   * Stays null until onCreateOptionsMenu runs; setActionBarMenuItemIconAndTitle checks for that.
   */
  private MenuItem recomendedLocationsMenuItem;

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.act_checkin);
    initUI();
    // Runs after initUI because restoring and the request callbacks both write to the views found
    // there.
    startRequestOrGetSavedInstanceState(savedInstanceState);
  }

  @Override
  protected void onResume()
  {
    super.onResume();
    // Keeps the action bar icon and title in step with whichever adapter the list currently shows.
    setActionBarMenuItemIconAndTitle();
  }

  @Override
  protected void onDestroy()
  {
    AppUtil.dismissProgressDialog(progressDialog);
    super.onDestroy();
  }

  public void initUI()
  {
    updateMenu(R.string.ab_checkin_places_title, SLIDING_MENU_CHECK_IN);

    // Built here but shown only when sendMyCheckInLocationRequest starts the chain.
    progressDialog = AppUtil.getProgressDialog(this, R.string.dialog_please_wait);

    ViewGroup rootLayout = (ViewGroup) findViewById(R.id.act_checkin_root);
    // slidingMenuLayout is inherited from AbstractFragmentActivity and is added on top of this
    // screen's root layout.
    rootLayout.addView(slidingMenuLayout);
    locationsListTitle = (TextView) findViewById(R.id.act_checkin_nearby_locations_title_tv);

    myLocationLayout = (RelativeLayout) findViewById(R.id.act_checkin_my_location_rl);
    userNameLocationTitle = (TextView) findViewById(R.id.act_checkin_my_location_title_tv);
    myLocationTitle = (TextView) findViewById(R.id.lv_item_location_title_tv);
    myLocationAddress = (TextView) findViewById(R.id.lv_item_location_address_tv);
    ((TextView) findViewById(R.id.lv_item_location_checked_in_title_tv)).setText(R.string.act_checkin_lv_item_checked_in);
    myLocationCheckedIn = (TextView) findViewById(R.id.lv_item_location_checked_in_tv);
    nearbyLocationsListView = (ListView) findViewById(R.id.act_checkin_nearby_locations_lv);
    userNameLocationTitle.setText(getString(R.string.act_checkin_my_location_title, Preferences.getUserName()));
  }

  /**
   * A bundle with the saved check-in restores both lists, the check-in and the visible list type
   * without any network call; otherwise the request chain starts.
   */
  private void startRequestOrGetSavedInstanceState(Bundle savedInstanceState)
  {
    if ((savedInstanceState != null) && savedInstanceState.containsKey(KEY_RESPONSE_MY_CHECK_IN))
    {
      nearbyLocationsAdapter = new NearbyLocationsAdapter(this, nearbyLocationsList);
      // Bundle.getDouble returns 0.0 when the key is absent, which happens when no nearby adapter
      // existed at save time.
      nearbyLocationsAdapter.setLongitude(savedInstanceState.getDouble(KEY_LONGITUDE));
      nearbyLocationsAdapter.setLatitude(savedInstanceState.getDouble(KEY_LATITUDE));

      {
        @SuppressWarnings ("unchecked")
        ArrayList<NearByResponse.Location> savedNearbyLocationsList = (ArrayList<NearByResponse.Location>) savedInstanceState.getSerializable(KEY_RESPONSE_NEAR_BY_LOCATIONS);
        if ((savedNearbyLocationsList != null) && (!savedNearbyLocationsList.isEmpty()))
        {
          nearbyLocationsList.addAll(savedNearbyLocationsList);
          nearbyLocationsAdapter.notifyDataSetChanged();
        }
      }

      recomendedLocationsAdapter = new RecomendedLocationsAdapter(this, recomendedLocationsList);
      // The recommended adapter is given the coordinates saved from the nearby adapter, since only
      // one pair is stored.
      recomendedLocationsAdapter.setLongitude(savedInstanceState.getDouble(KEY_LONGITUDE));
      recomendedLocationsAdapter.setLatitude(savedInstanceState.getDouble(KEY_LATITUDE));

      {
        @SuppressWarnings ("unchecked")
        ArrayList<RecomendedLocationsResponse.RecomendedLocation> savedRecomendedLocationsList = (ArrayList<RecomendedLocationsResponse.RecomendedLocation>) savedInstanceState.getSerializable(KEY_RESPONSE_RECOMENDED_LOCATIONS);
        if ((savedRecomendedLocationsList != null) && (!savedRecomendedLocationsList.isEmpty()))
        {
          recomendedLocationsList.addAll(savedRecomendedLocationsList);
          recomendedLocationsAdapter.notifyDataSetChanged();
        }
      }

      // If a null check-in was saved, setCheckInData throws; the catch below logs it and the lists
      // are still restored.
      myCheckInResponse = (CheckInByProfileResponse) savedInstanceState.getSerializable(KEY_RESPONSE_MY_CHECK_IN);

      try
      {
        setCheckInData();
      }
      catch (Exception e)
      {
        L.e(e);
      }

      // getInt returns 0 when the key was never written (no adapter on the list), which falls to
      // the default branch and leaves the list without an adapter.
      switch (savedInstanceState.getInt(KEY_LOCATIONS_TYPE))
      {
        case NEARBY_LOCATIONS:
        {
          nearbyLocationsListView.setAdapter(nearbyLocationsAdapter);
          break;
        }
        case RECOMENDED_LOCATIONS:
        {
          nearbyLocationsListView.setAdapter(recomendedLocationsAdapter);
          locationsListTitle.setText(R.string.act_checkin_recomended_locations_title);
          break;
        }
        default:
        {
          L.e("unknown location");
          break;
        }
      }
    }
    else
    {
      sendMyCheckInLocationRequest();
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    L.d("requestCode = %d, resultCode = %d", requestCode, resultCode);
    super.onActivityResult(requestCode, resultCode, data);

    if ((requestCode == REQUEST_CODE_CHECKED_IN) && (resultCode == RESULT_CODE_CHECKED_IN))
    {
      // A null bundle forces the full request chain, so the check-in and both lists are fetched
      // again after a new location is added.
      startRequestOrGetSavedInstanceState(null);
    }
  }

  /**
   * Picks a branch from the server status: null shows a server error, code 301 shows the server
   * message and opens LoginActivity, "210" hides the check-in block, and any other code fills and
   * shows it. For example, code "210" only hides the block and dismisses the dialog. Code 301 is
   * compared after Integer.parseInt, so a non-numeric code throws NumberFormatException to the
   * caller, whose catch handles it.
   */
  private void setCheckInData()
  {
    if (myCheckInResponse.getServerStatus() == null)
    {
      AppUtil.showLongToast(R.string.error_server);
    }
    else if (Integer.parseInt(myCheckInResponse.getServerStatus().getCode()) == 301)
    {
      // Opening LoginActivity does not stop the chain; the caller still goes on to request nearby
      // locations.
      AppUtil.showLongToast(myCheckInResponse.getServerStatus().getMessage());
      Intent intent = new Intent(this, LoginActivity.class);
      startActivity(intent);
    }
    else if (myCheckInResponse.getServerStatus().getCode().equals("210"))
    {
      myLocationLayout.setVisibility(View.GONE);
      AppUtil.dismissProgressDialog(progressDialog);
    }
    else
    {
      myLocationTitle.setText(myCheckInResponse.title);
      myLocationAddress.setText(myCheckInResponse.address);
      myLocationCheckedIn.setText(String.valueOf(myCheckInResponse.inside));
      myLocationLayout.setVisibility(View.VISIBLE);

      // Stores the title and address of the current check-in in Preferences, only when the
      // check-in is shown.
      Preferences.setMyCheckInLocation(myCheckInResponse.title, myCheckInResponse.address);
    }
  }

  private void sendMyCheckInLocationRequest()
  {
    // Offline, nothing is requested and the dialog is never shown, so both lists stay empty and
    // the list view has no adapter.
    if (!AppUtil.hasInternetConnection())
    {
      L.d(R.string.error_internet_connection);
      return;
    }

    AppUtil.showProgressDialog(progressDialog);

    ApiManager apiManager = new ApiManager(new CheckInByProfileRequest(Preferences.getProfileId()), new ResponseListener()
    {
      @Override
      public void onTaskComplete(Response result)
      {
        try
        {
          // A response of another type throws ClassCastException, handled by the catch below; the
          // nearby request is sent either way.
          myCheckInResponse = (CheckInByProfileResponse) result;
          setCheckInData();
        }
        catch (Exception e)
        {
          L.e(R.string.error_server);
          AppUtil.showLongToast(R.string.error_server);
        }
        // Called outside the try, so the nearby request starts even when the check-in response
        // failed or was handled as an error.
        sendNearbyLocationsRequest();
      }

      @Override
      public void onTaskCancelled()
      {
        AppUtil.dismissProgressDialog(progressDialog);
      }
    });

    apiManager.getCheckInByProfile();
  }

  private void sendNearbyLocationsRequest()
  {
    // Each early return dismisses the dialog, because the chain ends here and no later step would
    // do it.
    if (!AppUtil.hasInternetConnection())
    {
      L.d(R.string.error_internet_connection);
      AppUtil.dismissProgressDialog(progressDialog);
      return;
    }
    Location location = LocationProvider.getInstance().getLastKnownLocation();
    if (location == null)
    {
      L.i(R.string.error_location);
      AppUtil.dismissProgressDialog(progressDialog);
      AppUtil.showLongToast(R.string.error_location);
      return;
    }

    final double longitude = location.getLongitude();
    final double latitude = location.getLatitude();

    // The search limit comes from an integer resource; the coordinates are captured as finals so
    // the callback can give them to the adapter.
    ApiManager apiManager = new ApiManager(new NearestLocationsRequest(longitude, latitude, 0, AppUtil.getIntegerRes(R.integer.nearby_locations_search_limit)), new ResponseListener()
    {
      @Override
      public void onTaskComplete(Response result)
      {
        try
        {
          // Starts the recommended request before the cast, so it runs even if this response is of
          // another type or has no location list.
          sendRecomendedLocationsRequest();
          NearByResponse nearByResponse = (NearByResponse) result;
          // A fresh adapter replaces whatever the list view showed, so a reload always returns the
          // screen to the nearby list.
          nearbyLocationsAdapter = new NearbyLocationsAdapter(CheckInActivity.this, nearbyLocationsList);
          nearbyLocationsAdapter.setLongitude(longitude);
          nearbyLocationsAdapter.setLatitude(latitude);
          nearbyLocationsListView.setAdapter(nearbyLocationsAdapter);
          // Clearing first keeps results from a previous run from piling up; a null locations
          // field throws in addAll and ends in the error toast below.
          nearbyLocationsList.clear();
          nearbyLocationsList.addAll(nearByResponse.locations);
          // The dialog is left open here; the recommended request closes it.
          nearbyLocationsAdapter.notifyDataSetChanged();
        }
        catch (Exception e)
        {
          L.e(R.string.error_server);
          AppUtil.showLongToast(R.string.error_server);
        }
      }

      @Override
      public void onTaskCancelled()
      {
        AppUtil.dismissProgressDialog(progressDialog);
      }
    });

    apiManager.getNearestLocations();
  }

  /**
   * Last step of the chain, and the step that dismisses the progress dialog on every outcome of
   * its request.
   */
  private void sendRecomendedLocationsRequest()
  {
    if (!AppUtil.hasInternetConnection())
    {
      L.d(R.string.error_internet_connection);
      AppUtil.dismissProgressDialog(progressDialog);
      return;
    }
    Location location = LocationProvider.getInstance().getLastKnownLocation();
    if (location == null)
    {
      L.i(R.string.error_location);
      AppUtil.dismissProgressDialog(progressDialog);
      AppUtil.showLongToast(R.string.error_location);
      return;
    }

    final double longitude = location.getLongitude();
    final double latitude = location.getLatitude();

    // The URL is formatted from a string resource with latitude, longitude and a URL-encoded "|";
    // the response is parsed into RecomendedLocationsResponse.
    Web2.RequestTask<RecomendedLocationsResponse> requestTask = new Web2.RequestTask<RecomendedLocationsResponse>(
        AppUtil.getStringRes(R.string.google_places_url, String.valueOf(latitude).replace(',', '.'), String.valueOf(longitude).replace(',', '.'), URLEncoder.encode("|")),
        null,
        RecomendedLocationsResponse.class,
        new Web2.RequestTaskCompleteListener<RecomendedLocationsResponse>()
        {
          @Override
          public void onTaskComplete(RecomendedLocationsResponse result)
          {
            // A null or empty result keeps whatever recommended list was already shown.
            if ((result != null) && (result.results != null) && (!result.results.isEmpty()))
            {
              // The menu toggle may already show an adapter it made before this answer; it gets the
              // coordinates too, or its distances would be measured from 0, 0.
              if (recomendedLocationsAdapter == null)
              {
                recomendedLocationsAdapter = new RecomendedLocationsAdapter(CheckInActivity.this, recomendedLocationsList);
              }
              recomendedLocationsAdapter.setLongitude(longitude);
              recomendedLocationsAdapter.setLatitude(latitude);
              recomendedLocationsList.clear();
              recomendedLocationsList.addAll(result.results);
              recomendedLocationsAdapter.notifyDataSetChanged();
            }
            // Dismissed whether or not results came back, which closes the dialog opened at the
            // start of the chain.
            AppUtil.dismissProgressDialog(progressDialog);
          }

          @Override
          public void onTaskCancelled()
          {
            AppUtil.dismissProgressDialog(progressDialog);
          }
        }
    );
    requestTask.execute();
  }

  // ============================================================
  // Click Listeners
  // ============================================================

  public void onClickMyLocationLayout(View view)
  {
    // Sends the current check-in to the detail screen as an extra; it is null when no check-in
    // response has been received.
    startActivity(new Intent(this, CheckInInLocationActivity.class).putExtra(CheckInInLocationActivity.EXTRA_MY_CHECK_IN_LOCATION, myCheckInResponse));
  }

  /**
   * Opened for a result so that a completed add reloads this screen through onActivityResult.
   */
  public void onClickAddLocationButton(View view)
  {
    if (!AppUtil.hasInternetConnection())
    {
      L.d(R.string.error_internet_connection);
      AppUtil.showShortToast(R.string.error_internet_connection);
    }
    else
    {
      startActivityForResult(new Intent(this, CheckInAddLocationActivity.class), REQUEST_CODE_CHECKED_IN);
    }
  }

  // ============================================================
  // Supporting methods
  // ============================================================

  @Override
  protected void onSaveInstanceState(Bundle outState)
  {
    // Offline, none of this screen's keys is written, so a later restore loads everything again.
    if (!AppUtil.hasInternetConnection())
    {
      AppUtil.showLongToast(R.string.error_internet_connection);
    }
    else
    {
      // The coordinates come from the nearby adapter only; without one they are not written and a
      // restore reads 0.0 for both.
      outState.putSerializable(KEY_RESPONSE_NEAR_BY_LOCATIONS, nearbyLocationsList);
      outState.putSerializable(KEY_RESPONSE_RECOMENDED_LOCATIONS, recomendedLocationsList);
      outState.putSerializable(KEY_RESPONSE_MY_CHECK_IN, myCheckInResponse);
      if (nearbyLocationsAdapter != null)
      {
        outState.putDouble(KEY_LONGITUDE, nearbyLocationsAdapter.getLongitude());
        outState.putDouble(KEY_LATITUDE, nearbyLocationsAdapter.getLatitude());
      }

      // Records which adapter is visible so the restore switch can put the same list back.
      if (nearbyLocationsListView.getAdapter() instanceof NearbyLocationsAdapter)
      {
        outState.putInt(KEY_LOCATIONS_TYPE, NEARBY_LOCATIONS);
      }
      else if (nearbyLocationsListView.getAdapter() instanceof RecomendedLocationsAdapter)
      {
        outState.putInt(KEY_LOCATIONS_TYPE, RECOMENDED_LOCATIONS);
      }
      else
      {
        L.e("unknown adapter");
      }
    }
    // Called on both branches so the base class always saves its own state.
    super.onSaveInstanceState(outState);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    getSupportMenuInflater().inflate(R.menu.ab_checkin, menu);
    recomendedLocationsMenuItem = menu.findItem(R.id.ab_checkin);
    // Applies the icon and title for the adapter shown now, since onResume may have run while the
    // item was still null.
    setActionBarMenuItemIconAndTitle();
    return super.onCreateOptionsMenu(menu);
  }

  /**
   * Toggles the list between nearby and recommended adapters, creating either adapter if it does
   * not exist yet. Adapters created here get no coordinates until a response sets them. If the
   * list view has no adapter at all, neither branch matches, so only an error is logged and
   * nothing toggles.
   */
  public void onClickRecomendedLocationsMenuItem(MenuItem menu)
  {
    if (nearbyLocationsAdapter == null)
    {
      nearbyLocationsAdapter = new NearbyLocationsAdapter(this, nearbyLocationsList);
    }

    if (recomendedLocationsAdapter == null)
    {
      recomendedLocationsAdapter = new RecomendedLocationsAdapter(this, recomendedLocationsList);
    }
    if (nearbyLocationsListView.getAdapter() instanceof NearbyLocationsAdapter)
    {
      nearbyLocationsListView.setAdapter(recomendedLocationsAdapter);
      locationsListTitle.setText(R.string.act_checkin_recomended_locations_title);
      // The icon and title name the list now on screen, matching what
      // setActionBarMenuItemIconAndTitle sets.
      menu.setIcon(R.drawable.ic_ab_recomended_locations);
      menu.setTitle(getString(R.string.ab_menu_checkin_title_recomended_locations));
    }
    else if (nearbyLocationsListView.getAdapter() instanceof RecomendedLocationsAdapter)
    {
      nearbyLocationsListView.setAdapter(nearbyLocationsAdapter);
      locationsListTitle.setText(R.string.act_checkin_nearby_locations_title);
      menu.setIcon(R.drawable.ic_ab_nearby_locations);
      menu.setTitle(getString(R.string.ab_menu_checkin_title_nearby_locations));
    }
    else
    {
      L.e("unknown adapter");
    }
  }

  // Private methods

  private void setActionBarMenuItemIconAndTitle()
  {
    // A null item is only logged; onCreateOptionsMenu calls this again once the item exists.
    if (recomendedLocationsMenuItem == null)
    {
      L.e("recomendedLocationsMenuItem == null");
    }
    else
    {
      // When no adapter is attached, neither branch matches and the icon and title stay as they
      // are.
      if (nearbyLocationsListView.getAdapter() instanceof NearbyLocationsAdapter)
      {
        recomendedLocationsMenuItem.setIcon(R.drawable.ic_ab_nearby_locations);
        recomendedLocationsMenuItem.setTitle(getString(R.string.ab_menu_checkin_title_nearby_locations));
      }
      else if (nearbyLocationsListView.getAdapter() instanceof RecomendedLocationsAdapter)
      {
        recomendedLocationsMenuItem.setIcon(R.drawable.ic_ab_recomended_locations);
        recomendedLocationsMenuItem.setTitle(getString(R.string.ab_menu_checkin_title_recomended_locations));
      }
    }
  }
}
