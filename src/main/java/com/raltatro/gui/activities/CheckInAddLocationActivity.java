/*
 * Lets the user name a new check-in place at the last known device position and submit it to the
 * server. On creation it builds the UI, restores a typed name after recreation, centres the map on
 * the last known location with a marker, and starts a geocoding task whose String result fills the
 * address view. Submission comes from either the keyboard Done action or the button handler. Both
 * check that the name is non-empty, then send the coordinates, the name and the current address
 * text through ApiManager. An HTTP 200 status sets RESULT_CODE_CHECKED_IN and finishes; the
 * geocoding and add requests share one progress dialog.
 */
package com.raltatro.gui.activities;

import android.app.ProgressDialog;
import android.location.Location;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.raltatro.R;
import com.raltatro.gui.AbstractFragmentActivity;
import com.raltatro.helpers.ApiManager;
import com.raltatro.http.request.CheckInAddLocationRequest;
import com.raltatro.http.response.Response;
import com.raltatro.http.response.listeners.ResponseListener;
import com.raltatro.task.GeocodingTask;
import com.raltatro.task.IAsyncTaskCompleteListener;
import com.raltatro.util.AppUtil;
import com.raltatro.util.L;
import com.raltatro.util.LocationProvider;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.net.HttpURLConnection;

public class CheckInAddLocationActivity extends AbstractFragmentActivity {


    /**
     * Bundle key for the typed location name; onSaveInstanceState writes it and initUI reads it
     * back after recreation.
     */
    private static final String KEY_LOCATION_NAME = "key_location_name";

    /**
     * Stays null when the fragment yields no map, so setInitialCameraPosition checks it before
     * use.
     */
    private GoogleMap map;

    /**
     * Takes focus after the Done action so the name field gives up its focus.
     */
    private LinearLayout focusableLayout;

    private EditText nameEditText;

    /**
     * Holds the geocoding result; its current text is what gets sent as the address, so a submit
     * before the task finishes sends whatever the view shows at that moment.
     */
    private TextView address;

    /**
     * One dialog shared by the geocoding and add requests, each of which shows and dismisses it.
     */
    private ProgressDialog progressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_checkin_add_location);
        // Must run first, because the calls below read map, nameEditText and progressDialog, which
        // initUI assigns.
        initUI(savedInstanceState);

        setInitialCameraPosition();
        setOnEditorActionListener();
        // Returns before showing the dialog when there is no connection or no last known location,
        // leaving the address view as it is.
        sendGeocodingRequest();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Only the name is saved; the address is filled again by the geocoding request that
        // onCreate sends on every creation.
        outState.putString(KEY_LOCATION_NAME, nameEditText.getText().toString());
        super.onSaveInstanceState(outState);
    }

    private void initUI(Bundle savedInstanceState) {
        updateMenu(R.string.ab_checkin_add_location_title, SLIDING_MENU_NO_CHANGES);

        ViewGroup rootLayout = (ViewGroup) findViewById(R.id.act_checkin_add_location_root_rl);
        // slidingMenuLayout comes from the base class and is attached to this screen's root
        // layout.
        rootLayout.addView(slidingMenuLayout);

        map = ((SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.act_checkin_add_location_map)).getMap();
        if (map != null) {
            // The built-in my-location button is turned off; addMyLocationMarker draws its own
            // position marker instead.
            map.getUiSettings().setMyLocationButtonEnabled(false);
        } else {
            L.e("map == null");

        }

        focusableLayout = (LinearLayout) findViewById(R.id.act_checkin_add_location_focusable_ll);
        nameEditText = (EditText) findViewById(R.id.act_checkin_add_location_box_title_et);
        address = (TextView) findViewById(R.id.act_checkin_add_location_box_address_tv);

        progressDialog = AppUtil.getProgressDialog(this, R.string.dialog_please_wait);

        // The bundle is null on first launch, so the name is restored only when the activity is
        // recreated.
        if (savedInstanceState != null) {
            nameEditText.setText(savedInstanceState.getString(KEY_LOCATION_NAME));
        }
    }

    private void setOnEditorActionListener() {
        nameEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Only the Done action is consumed; returning false for any other action leaves it
                // to the editor's default handling.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    //remove focus from EditText
                    focusableLayout.requestFocus();

                    String name = v.getText().toString();
                    // Same empty-name check as onClickAddLocationButton, so both paths show the
                    // error on the field and as a toast.
                    if (!AppUtil.isEmpty(name)) {
                        sendAddLocationRequest(name, address.getText().toString());
                        handled = true;
                    } else {
                        nameEditText.setError(getString(R.string.act_checkin_add_location_error_location_name));
                        AppUtil.showLongToast(R.string.act_checkin_add_location_error_location_name);
                    }
                }
                return handled;
            }
        });
    }

    private void setInitialCameraPosition() {
        if (map != null) {
            Location location = LocationProvider.getInstance().getLastKnownLocation();
            if (location != null) {
                // newLatLng moves the camera without animation and keeps the current zoom.
                map.moveCamera(CameraUpdateFactory.newLatLng
                        (new LatLng(location.getLatitude(), location.getLongitude())));
                addMyLocationMarker(location);
            } else {
                L.w(R.string.error_location);
                AppUtil.showLongToast(R.string.error_location);
            }
        } else {
            L.e("map == null");

        }

    }

    /**
     * Takes the clicked View but ignores it and reads the name straight from the field.
     */
    public void onClickAddLocationButton(View view) {
        String name = nameEditText.getText().toString();

        if (!AppUtil.isEmpty(name)) {
            sendAddLocationRequest(name, address.getText().toString());
        } else {
            nameEditText.setError(getString(R.string.act_checkin_add_location_error_location_name));
            AppUtil.showLongToast(R.string.act_checkin_add_location_error_location_name);
        }
    }

    private void addMyLocationMarker(Location location) {
        // A null argument falls back to the last known location; setInitialCameraPosition only
        // ever passes a non-null one.
        if (location == null) {
            location = LocationProvider.getInstance().getLastKnownLocation();
        }

        if (location != null) {
            map.addMarker(new MarkerOptions()
                    .position(new LatLng(location.getLatitude(), location.getLongitude()))
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_maps_indicator_current_position)));
        } else {
            L.w("location == null");
            AppUtil.showLongToast(R.string.error_location);
        }
    }

    private void sendAddLocationRequest(String name, String address) {
        // When offline this returns before the dialog is shown, with no toast to the user.
        if (!AppUtil.hasInternetConnection()) {
            L.d(R.string.error_internet_connection);
            return;
        }

        // The coordinates sent come from the last known location at submit time, not from the
        // camera or the marker, so a newer fix since the screen opened is the one used.
        Location location = LocationProvider.getInstance().getLastKnownLocation();

        if (location == null) {
            L.i(R.string.error_location);
            AppUtil.showLongToast(R.string.error_location);
            return;
        }

        AppUtil.showProgressDialog(progressDialog);

        double longitude = location.getLongitude();
        double latitude = location.getLatitude();
        // The request takes longitude before latitude, matching the order of the locals above.
        new ApiManager(new CheckInAddLocationRequest(longitude, latitude, name, address),
                new ResponseListener() {
            @Override
            public void onTaskComplete(Response result) {
                try {
                    // A missing server status counts as a server error; the dialog is dismissed
                    // here because the return skips the dismissal at the end.
                    if (result.getServerStatus() == null) {
                        AppUtil.dismissProgressDialog(progressDialog);
                        AppUtil.showLongToast(R.string.error_server);
                        return;
                    }
                    // The status code is a string parsed to int, so "200" matches HTTP_OK, while a
                    // non-numeric code throws NumberFormatException, which the catch below reports
                    // as a server error.
                    int response = Integer.parseInt(result.getServerStatus().getCode());
                    switch (response) {

                        case HttpURLConnection.HTTP_OK:
                            // This result code tells the calling activity that the new location
                            // was added; finish then returns control to it.
                            setResult(CheckInActivity.RESULT_CODE_CHECKED_IN);
                            finish();
                            break;

                        default:
                            L.e(R.string.error_server);
                            AppUtil.showLongToast(R.string.error_server);
                            break;
                    }
                } catch (Exception e ) {
                        L.e(R.string.error_server);
                        AppUtil.showLongToast(R.string.error_server);
                }
                // Reached after success, after non-200 codes and after exceptions, so the dialog
                // closes in each of those cases.
                AppUtil.dismissProgressDialog(progressDialog);
            }

            @Override
            public void onTaskCancelled() {
                AppUtil.dismissProgressDialog(progressDialog);
            }
        }).createNewLocation();

    }

    private void sendGeocodingRequest() {
        if (!AppUtil.hasInternetConnection()) {
            L.d(R.string.error_internet_connection);
            return;
        }

        Location location = LocationProvider.getInstance().getLastKnownLocation();

        if (location == null) {
            L.i(R.string.error_location);
            AppUtil.showLongToast(R.string.error_location);
            return;
        }

        AppUtil.showProgressDialog(progressDialog);

        // The task reports a String result; the Void progress updates are ignored.
        GeocodingTask task = new GeocodingTask(location, new IAsyncTaskCompleteListener<String, Void>() {
            @Override
            public void onTaskComplete(String result) {
                // Overwrites any address text already shown with the task's result.
                address.setText(result);

                AppUtil.dismissProgressDialog(progressDialog);
            }

            @Override
            public void onTaskCancelled() {
                AppUtil.dismissProgressDialog(progressDialog);
            }

            @Override
            public void onProgressUpdate(Void progress) {

            }
        });
        // The task runs asynchronously, so onCreate returns before the address arrives.
        task.execute();


    }

}
