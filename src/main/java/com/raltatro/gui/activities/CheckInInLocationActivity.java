/*
 * Displays one place chosen on another screen, showing its name, address, check-in count and
 * distance on a card, with the place on a map, and lets the user check in there when it is close
 * enough. onCreate runs a fixed sequence: getExtras decides which of four location kinds arrived
 * and records it in locationType, initUI binds the views and map, setInitialCameraPosition centres
 * the camera, and setData fills the card and adds the place marker. Every later switch reads
 * locationType to pick the one location field that is set. A check-in at an existing place sends a
 * CheckInRequest with its LI id, while a recommended place is first created with a
 * CheckInAddLocationRequest. On server code 200 the screen returns RESULT_CODE_CHECKED_IN and
 * closes, and on 301 it opens LoginActivity.
 */
package com.raltatro.gui.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.raltatro.R;
import com.raltatro.gui.AbstractFragmentActivity;
import com.raltatro.helpers.ApiManager;
import com.raltatro.http.request.CheckInAddLocationRequest;
import com.raltatro.http.request.CheckInRequest;
import com.raltatro.http.response.CheckInByProfileResponse;
import com.raltatro.http.response.NearByResponse;
import com.raltatro.http.response.RecomendedLocationsResponse;
import com.raltatro.http.response.Response;
import com.raltatro.http.response.listeners.ResponseListener;
import com.raltatro.util.AppUtil;
import com.raltatro.util.L;
import com.raltatro.util.LocationProvider;
import com.raltatro.util.Preferences;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

/**
 * Shows a selected location on the map and lets the user check in there.
 */
public class CheckInInLocationActivity extends AbstractFragmentActivity {
    
    /**
     * Intent extra keys, each carrying a Serializable of a different response type. getExtras
     * tests them in this order, so if several are present only the first non-null one is used.
     */
    public static final String EXTRA_NEAR_BY_LOCATION = "extra_near_by_location";
    public static final String EXTRA_RECOMENDED_LOCATION = "extra_recomended_location";
    public static final String EXTRA_MY_CHECK_IN_LOCATION = "extra_my_check_in_location";
    public static final String EXTRA_CHECK_IN_BY_PROFILE_LOCATION = "extra_check_in_by_profile_location";
    
    /**
     * Tags for which location field was filled. They are only compared for equality, and none
     * equals 0, the default of locationType.
     */
    private static final int LOCATION_TYPE_NEAR_BY = 42;
    private static final int LOCATION_TYPE_RECOMENDED = 43;
    private static final int LOCATION_TYPE_MY_CHECK_IN = 44;
    private static final int LOCATION_TYPE_CHECK_IN_BY_PROFILE = 45;
    
    /**
     * Stays 0 when no known extra arrives, so every switch on it falls to its default branch and
     * only logs.
     */
    private int locationType;
    
    private TextView title;
    private TextView address;
    private TextView checkedInTitle;
    private TextView checkedIn;
    private TextView distance;
    private Button checkInButton;
    
    private GoogleMap map;
    
    private ProgressDialog progressDialog;

    /**
     * Unit suffix appended after each formatted distance; read once when the activity object is
     * constructed.
     */
    private final String km = AppUtil.getStringRes(R.string.distance_km);
    
    /**
     * getExtras sets exactly one of these four, matching locationType, and the other three stay
     * null.
     */
    private NearByResponse.Location nearByLocation;
    private RecomendedLocationsResponse.RecomendedLocation recomendedLocation;
    private CheckInByProfileResponse myCheckInLocation;
    private CheckInByProfileResponse checkInByProfileLocation;
    
    /**
     * Largest distance at which onClickCheckInButton allows a check-in. It is compared with <=, so
     * with a radius of 100, a distance of 100 is accepted and 101 is refused.
     */
    private final int checkInRadius = AppUtil.getIntegerRes(R.integer.checkin_radius_in_meters);
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.act_checkin_location);
        
        // Must run before setInitialCameraPosition and setData, which both switch on locationType.
        getExtras();
        
        initUI();
        
        // initUI has to come first because this step and setData use map and the bound views.
        setInitialCameraPosition();
        
        setData();
    }
    
    /**
     * Only the first non-null key in the chain is read. With no extras, or none of the four keys,
     * locationType keeps its default and only an error is logged.
     */
    private void getExtras() {
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            if (extras.get(EXTRA_NEAR_BY_LOCATION) != null) {
                nearByLocation = (NearByResponse.Location) extras.getSerializable(EXTRA_NEAR_BY_LOCATION);
                locationType = LOCATION_TYPE_NEAR_BY;
            } else if (extras.get(EXTRA_RECOMENDED_LOCATION) != null) {
                recomendedLocation = (RecomendedLocationsResponse.RecomendedLocation) extras.getSerializable(EXTRA_RECOMENDED_LOCATION);
                locationType = LOCATION_TYPE_RECOMENDED;
            } else if (extras.get(EXTRA_MY_CHECK_IN_LOCATION) != null) {
                myCheckInLocation = (CheckInByProfileResponse) extras.getSerializable(EXTRA_MY_CHECK_IN_LOCATION);
                locationType = LOCATION_TYPE_MY_CHECK_IN;
            } else if (extras.get(EXTRA_CHECK_IN_BY_PROFILE_LOCATION) != null) {
                checkInByProfileLocation = (CheckInByProfileResponse) extras.getSerializable(EXTRA_CHECK_IN_BY_PROFILE_LOCATION);
                locationType = LOCATION_TYPE_CHECK_IN_BY_PROFILE;
            } else {
                L.e("nearByLocation == null && recomendedLocation == null && myCheckInLocation == null && checkInByProfileLocation == null");
            }
        } else {
            L.e("extras == null");
        }
    }
    
    private void initUI() {        
        // SLIDING_MENU_NO_CHANGES and updateMenu come from AbstractFragmentActivity.
        updateMenu(R.string.ab_checkin_location_title, SLIDING_MENU_NO_CHANGES);
        
        progressDialog = AppUtil.getProgressDialog(this, R.string.dialog_please_wait);
        
        final ViewGroup rootLayout = (ViewGroup) findViewById(R.id.act_checkin_location_root_rl);
        // Adds the inherited sliding menu view into this screen's root layout.
        rootLayout.addView(slidingMenuLayout);
        
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.act_checkin_location_map);
        // getMap can return null; map then stays null, and setInitialCameraPosition checks for
        // that.
        map = mapFragment.getMap();
        if (map != null) {
            // The built-in my-location layer and button are turned off; the device position is
            // drawn by addMyLocationMarker with its own icon.
            map.setMyLocationEnabled(false);
            map.getUiSettings().setMyLocationButtonEnabled(false);
        } else {
            L.e("map == null");
        }
        
        title = (TextView) findViewById(R.id.act_checkin_location_box_title_tv);
        address = (TextView) findViewById(R.id.act_checkin_location_box_address_tv);
        checkedInTitle = (TextView) findViewById(R.id.act_checkin_location_box_checked_in_title_tv);
        checkedIn = (TextView) findViewById(R.id.act_checkin_location_box_checked_in_tv);
        distance = (TextView) findViewById(R.id.act_checkin_location_box_distance_tv);
        checkInButton = (Button) findViewById(R.id.act_checkin_location_check_in_b);
    }
    
    /**
     * Needs both a map and a last known device location. With both present it adds the device
     * marker and centres on the selected place, not on the device. If there is no location it
     * warns with a toast and leaves the camera unchanged.
     */
    private void setInitialCameraPosition() {
        if (map != null) {
            Location location = LocationProvider.getInstance().getLastKnownLocation();
            if (location != null) {
                addMyLocationMarker(location);
                
                // These defaults stay only when locationType matches no case, and the camera then
                // moves to latitude -1, longitude -1.
                double longitude = -1.0d, latitude = -1.0d;
                
                switch (locationType) {
                case LOCATION_TYPE_NEAR_BY:
                    longitude = nearByLocation.lon;
                    latitude = nearByLocation.lat;
                    break;
                case LOCATION_TYPE_RECOMENDED:
                    longitude = recomendedLocation.geometry.location.lng;
                    latitude = recomendedLocation.geometry.location.lat;
                    break;
                case LOCATION_TYPE_MY_CHECK_IN:
                    longitude = myCheckInLocation.lon;
                    latitude = myCheckInLocation.lat;
                    break;
                case LOCATION_TYPE_CHECK_IN_BY_PROFILE:
                    longitude = checkInByProfileLocation.lon;
                    latitude = checkInByProfileLocation.lat;
                    break;
                default:
                    L.e("incorrect locationType");
                }
                // newLatLng changes only the target, keeping the current zoom.
                map.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(latitude, longitude)));
            } else {
                L.w(R.string.error_location);
                AppUtil.showLongToast(R.string.error_location);
            }
        } else {
            L.e("map == null");
        }
    }
    
    /**
     * Fills the card and adds the place marker for the current locationType. The whole switch sits
     * in a try, so a null location field or a null map is logged instead of stopping onCreate.
     */
    private void setData() {
        try {
            switch (locationType) {
            case LOCATION_TYPE_NEAR_BY:
                title.setText(nearByLocation.title);
                address.setText(nearByLocation.address);
                checkedInTitle.setText(R.string.act_checkin_location_checked_in_title);
                checkedIn.setVisibility(View.VISIBLE);
                // For this kind, inside is a collection, shown as its size, with null shown as
                // "0". The other kinds print inside directly with String.valueOf.
                checkedIn.setText(nearByLocation.inside == null ? "0" : String.valueOf(nearByLocation.inside.size()));
                // The button is hidden when Preferences matches the stored own check-in by title
                // and address, so the user cannot check in twice at the same place.
                if (Preferences.isThisLocationEqualsMyCheckInLocation(nearByLocation.title, nearByLocation.address)) {
                    checkInButton.setVisibility(View.GONE);
                } else {
                    checkInButton.setVisibility(View.VISIBLE);
                }
                // The distance field is divided by 1000. For example, 1234 becomes 1.234 and is
                // formatted as "1.23" in the default locale. %n then adds a line separator, and
                // the km suffix follows.
                distance.setText(String.format("%.2f%n", nearByLocation.distance / 1000.0) + km);
                
                map.addMarker(new MarkerOptions().position(new LatLng(nearByLocation.lat, nearByLocation.lon)).title(nearByLocation.title)
                        .snippet(nearByLocation.address));
                break;
            case LOCATION_TYPE_RECOMENDED:
                title.setText(recomendedLocation.name);
                address.setText(recomendedLocation.vicinity);
                // For recommended places the label shows the distance title instead. The count is
                // hidden with INVISIBLE, which keeps its space in the layout.
                checkedInTitle.setText(R.string.act_checkin_location_distance_title);
                checkedIn.setVisibility(View.INVISIBLE);
                if (Preferences.isThisLocationEqualsMyCheckInLocation(recomendedLocation.name, recomendedLocation.vicinity)) {
                    checkInButton.setVisibility(View.GONE);
                } else {
                    checkInButton.setVisibility(View.VISIBLE);
                }
                // The distance comes from getDistanceInMeters rather than from a field, and is
                // scaled the same way as the other kinds.
                String distanceText = String.format("%.2f%n", recomendedLocation.getDistanceInMeters() / 1000.0) + km;
                distance.setText(distanceText);
                
                map.addMarker(new MarkerOptions().position(new LatLng(recomendedLocation.geometry.location.lat, recomendedLocation.geometry.location.lng))
                        .title(recomendedLocation.name).snippet(recomendedLocation.vicinity));
                break;
            case LOCATION_TYPE_MY_CHECK_IN:
                title.setText(myCheckInLocation.title);
                address.setText(myCheckInLocation.address);
                checkedInTitle.setText(R.string.act_checkin_location_checked_in_title);
                checkedIn.setVisibility(View.VISIBLE);
                checkedIn.setText(String.valueOf(myCheckInLocation.inside));
                // The button is always hidden for the user's own check-in, without asking
                // Preferences.
                checkInButton.setVisibility(View.GONE);
                distance.setText(String.format("%.2f%n", myCheckInLocation.distance / 1000.0) + km);
                
                map.addMarker(new MarkerOptions().position(new LatLng(myCheckInLocation.lat, myCheckInLocation.lon)).title(myCheckInLocation.title)
                        .snippet(myCheckInLocation.address));
                break;
            case LOCATION_TYPE_CHECK_IN_BY_PROFILE:
                title.setText(checkInByProfileLocation.title);
                address.setText(checkInByProfileLocation.address);
                checkedInTitle.setText(R.string.act_checkin_location_checked_in_title);
                checkedIn.setVisibility(View.VISIBLE);
                checkedIn.setText(String.valueOf(checkInByProfileLocation.inside));
                if (Preferences.isThisLocationEqualsMyCheckInLocation(checkInByProfileLocation.title, checkInByProfileLocation.address)) {
                    checkInButton.setVisibility(View.GONE);
                } else {
                    checkInButton.setVisibility(View.VISIBLE);
                }
                distance.setText(String.format("%.2f%n", checkInByProfileLocation.distance / 1000.0) + km);
                
                map.addMarker(new MarkerOptions().position(new LatLng(checkInByProfileLocation.lat, checkInByProfileLocation.lon)).title(checkInByProfileLocation.title)
                        .snippet(checkInByProfileLocation.address));
                break;
            default:
                L.e("incorrect locationType");
            }
        } catch (Exception e) {
            L.e(e);
        }
    }
    
    /**
     * Used only for recommended places. It sends the device's last known coordinates, not the
     * place geometry, together with the place name and vicinity. With no connection it only logs,
     * and no toast is shown.
     */
    private void sendAddLocationRequest() {
        if (!AppUtil.hasInternetConnection()) {
            L.d(R.string.error_internet_connection);
        } else {
            final Location currentLocation = LocationProvider.getInstance().getLastKnownLocation();
            if (currentLocation == null) {
                L.i(R.string.error_location);
                AppUtil.showLongToast(R.string.error_location);
            } else {
                // Shown before the request and dismissed on every listener path, either by an
                // early dismiss before return or by the dismiss at the end.
                AppUtil.showProgressDialog(progressDialog);
                
                double lon = currentLocation.getLongitude();
                double lat = currentLocation.getLatitude();
                String title = recomendedLocation.name;
                String address = recomendedLocation.vicinity;
                CheckInAddLocationRequest request = new CheckInAddLocationRequest(lon, lat, title, address);

                ApiManager apiManager = new ApiManager(request, new ResponseListener() {
                    @Override
                    public void onTaskComplete(Response result) {
                        try {
                            // With a null status the dialog is dismissed here, because the return
                            // skips the dismiss at the end.
                            if (result.getServerStatus() == null) {
                                AppUtil.dismissProgressDialog(progressDialog);
                                AppUtil.showLongToast(R.string.error_server);
                                return;
                            }
                            // The code arrives as a string. A non-numeric value makes parseInt
                            // throw, and the catch below reports a generic server error.
                            int code = Integer.parseInt(result.getServerStatus().getCode());
                            // Code 301 shows the server's own message and opens LoginActivity.
                            if (code == 301) {
                                AppUtil.dismissProgressDialog(progressDialog);
                                AppUtil.showLongToast(result.getServerStatus().getMessage());
                                
                                Intent intent = new Intent(CheckInInLocationActivity.this, LoginActivity.class);
                                startActivity(intent);
                                return;
                            } else if (code == 200) {
                                // On success the caller gets RESULT_CODE_CHECKED_IN and this screen
                                // closes.
                                setResult(CheckInActivity.RESULT_CODE_CHECKED_IN);
                                finish();
                            } else {
                                L.e(R.string.error_server);
                                AppUtil.showLongToast(R.string.error_server);
                            }
                        } catch (Exception e) {
                            L.e(R.string.error_server);
                            AppUtil.showLongToast(R.string.error_server);
                        }
                        // Reached for 200, other codes and exceptions, so the dialog closes even
                        // after finish has been called.
                        AppUtil.dismissProgressDialog(progressDialog);
                    }
                    
                    @Override
                    public void onTaskCancelled() {
                        // A cancelled task only dismisses the dialog, with no message.
                        AppUtil.dismissProgressDialog(progressDialog);
                    }
                });
                // Starts the request; the listener above receives the result.
                apiManager.createNewLocation();
            }
        }
    }
    
    /**
     * Checks in at an existing place by its location instance id. The response handling matches
     * sendAddLocationRequest.
     */
    private void sendCheckInRequest(int locationId) {
        if (!AppUtil.hasInternetConnection()) {
            L.d(R.string.error_internet_connection);
        } else {
            ApiManager apiManager = new ApiManager(new CheckInRequest(locationId), new ResponseListener() {
                @Override
                public void onTaskComplete(Response result) {
                    try {
                        if (result.getServerStatus() == null) {
                            AppUtil.dismissProgressDialog(progressDialog);
                            AppUtil.showLongToast(R.string.error_server);
                            return;
                        }
                        // A non-numeric code throws here and is handled by the catch below.
                        int code = Integer.parseInt(result.getServerStatus().getCode());
                        if (code == 301) {
                            AppUtil.showLongToast(result.getServerStatus().getMessage());
                            
                            Intent intent = new Intent(CheckInInLocationActivity.this, LoginActivity.class);
                            startActivity(intent);
                            return;
                        } else if (code == 200) {
                            // A check-in at an existing location reports the same result code
                            // as adding a recommended one.
                            setResult(CheckInActivity.RESULT_CODE_CHECKED_IN);
                            finish();
                        } else {
                            L.e(R.string.error_server);
                            AppUtil.showLongToast(R.string.error_server);
                        }
                    } catch (Exception e) {
                        L.e(R.string.error_server);
                        AppUtil.showLongToast(R.string.error_server);
                    }
                    // Runs for 200, other codes and exceptions, but not after the 301 or
                    // null-status returns.
                    AppUtil.dismissProgressDialog(progressDialog);
                }
                
                @Override
                public void onTaskCancelled() {
                    AppUtil.dismissProgressDialog(progressDialog);
                }
            });
            // Starts the check-in request; the result arrives in the listener above.
            apiManager.checkInLocation();
        }
    }
    
    /**
     * Each kind checks its own distance against checkInRadius before sending anything. The own
     * check-in kind has no case and only logs, since setData hides its button.
     */
    public void onClickCheckInButton(View view) {
        switch (locationType) {
        case LOCATION_TYPE_NEAR_BY:
            if (nearByLocation.distance <= checkInRadius) {
                // The LI field is sent as the id of the location instance.
                int locationInstanceId = nearByLocation.LI;
                sendCheckInRequest(locationInstanceId);
            } else {
                AppUtil.showLongToast(R.string.act_checkin_location_cannot_checkin);
            }
            break;
        case LOCATION_TYPE_RECOMENDED:
            // Within the radius, a recommended place goes through the create-location request
            // instead of CheckInRequest.
            if (recomendedLocation.getDistanceInMeters() <= checkInRadius) {
                sendAddLocationRequest();
            } else {
                AppUtil.showLongToast(R.string.act_checkin_location_cannot_checkin);
            }
            break;
        case LOCATION_TYPE_CHECK_IN_BY_PROFILE:
            if (checkInByProfileLocation.distance <= checkInRadius) {
                int locationInstanceId = checkInByProfileLocation.LI;
                sendCheckInRequest(locationInstanceId);
            } else {
                AppUtil.showLongToast(R.string.act_checkin_location_cannot_checkin);
            }
            break;
        default:
            L.e("incorrect locationType");
        }
    }
    
    /**
     * If location == null try to get current location or show error message.
     */
    private void addMyLocationMarker(Location location) {
        // A null argument falls back to the last known location. setInitialCameraPosition only
        // calls this with a non-null value, so the fallback and the error branch apply to other
        // calls.
        if (location == null) {
            location = LocationProvider.getInstance().getLastKnownLocation();
        }
        if (location != null) {
            // The marker has only a custom icon, with no title or snippet, unlike the place
            // markers added in setData.
            map.addMarker(new MarkerOptions().position(new LatLng(location.getLatitude(), location.getLongitude()))
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_maps_indicator_current_position)));
        } else {
            L.w("location == null");
            AppUtil.showLongToast(R.string.error_location);
        }
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The email item is visible only for the user's own check-in. The map item keeps whatever
        // visibility the menu resource gives it.
        getSupportMenuInflater().inflate(R.menu.ab_checkin_in_location, menu);
        
        MenuItem emailMenuItem = menu.findItem(R.id.ab_checkin_in_location_email);
        if (locationType == LOCATION_TYPE_MY_CHECK_IN) {
            emailMenuItem.setVisible(true);
        } else {
            emailMenuItem.setVisible(false);
        }
        
        return super.onCreateOptionsMenu(menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case R.id.ab_checkin_in_location_email:
            // The email item is only visible for the own check-in type, and only that type sets
            // myCheckInLocation, so this null branch just logs.
            if (myCheckInLocation != null) {
                // Builds an ACTION_SEND with a fixed subject. The body is the email text resource
                // formatted with the place title and address.
                final Intent emailIntent = new Intent(Intent.ACTION_SEND).setType("plain/text")
                        .putExtra(Intent.EXTRA_SUBJECT, getString(R.string.act_checkin_location_email_subject))
                        .putExtra(Intent.EXTRA_TEXT, 
                                getString(R.string.act_checkin_location_email_text, myCheckInLocation.title, myCheckInLocation.address));
                startActivity(emailIntent);
            } else {
                L.e("myCheckInLocation == null. Why did we get here?");
            }
            break;
        case R.id.ab_checkin_in_location_map:
            // These defaults are kept only when locationType matches none of the four kinds.
            double lat = -1.0, lon = -1.0;
            String locationTitle = "";
            if (locationType == LOCATION_TYPE_NEAR_BY) {
                lat = nearByLocation.lat;
                lon = nearByLocation.lon;
                locationTitle = nearByLocation.title;
            } else if (locationType == LOCATION_TYPE_RECOMENDED) {
                lat = recomendedLocation.geometry.location.lat;
                lon = recomendedLocation.geometry.location.lng;
                locationTitle = recomendedLocation.name;
            } else if (locationType == LOCATION_TYPE_MY_CHECK_IN) {
                lat = myCheckInLocation.lat;
                lon = myCheckInLocation.lon;
                locationTitle = myCheckInLocation.title;
            } else if (locationType == LOCATION_TYPE_CHECK_IN_BY_PROFILE) {
                lat = checkInByProfileLocation.lat;
                lon = checkInByProfileLocation.lon;
                locationTitle = checkInByProfileLocation.title;
            } else {
                L.e("incorrect locationType");
            }
            
            // For example, lat 51.5, lon -0.12 and title Cafe give
            // geo:51.5,-0.12?q=51.5,-0.12(Cafe). The title is inserted as it is, without encoding.
            final String uri = "geo:" + lat + "," + lon + "?q=" + lat + "," + lon + "(" + locationTitle + ")";
            final Intent geoIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
            startActivity(geoIntent);
            break;
        default:
            break;
        }
        // super is called for every item, including the two handled above.
        return super.onOptionsItemSelected(item);
    }
    
}
