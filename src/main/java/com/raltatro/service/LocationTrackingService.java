/*
 * Registers itself with every provider of the shared LocationProvider's manager when created, and
 * takes itself off them before stopping the trace when destroyed. Each fix, whether a provider
 * pushes it or the last known location is replayed on a start command, is stored in Preferences
 * and posted through ApiManager.sendLocation. A failed post is only logged, and no retry is made.
 */
package com.raltatro.service;

import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;

import com.raltatro.helpers.ApiManager;
import com.raltatro.http.request.LocationRequest;
import com.raltatro.http.response.Response;
import com.raltatro.http.response.listeners.ResponseListener;
import com.raltatro.util.L;
import com.raltatro.util.LocationProvider;
import com.raltatro.util.Preferences;

/**
 * Traces the device's location while the user is logged in and sends each new position to the
 * server, which measures the distances it reports from there.
 */
public class LocationTrackingService extends Service implements LocationListener {

    private LocationProvider locationProvider;

    @Override
    public void onCreate() {
        super.onCreate();
        locationProvider = LocationProvider.getInstance();
        locationProvider.startTrace();
        LocationManager manager = locationProvider.getLocationManager();
        for (String provider : manager.getAllProviders()) {
            // Zero minimum time and zero distance ask each provider for every update it produces,
            // and all of them arrive in onLocationChanged.
            manager.requestLocationUpdates(provider, 0, 0, this);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The last known fix is replayed on every start, so the server gets a position without
        // waiting for a provider's first update.
        Location location = locationProvider.getLastKnownLocation();
        if (location != null) {
            onLocationChanged(location);
        }
        // START_STICKY asks the system to recreate the service after it is killed, which runs
        // onCreate again and registers the listeners anew.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Removes this listener from every provider registered in onCreate before the trace stops.
        locationProvider.getLocationManager().removeUpdates(this);
        locationProvider.stopTrace();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onLocationChanged(Location location) {
        Preferences.setTrackingLatitude(location.getLatitude());
        Preferences.setTrackingLongitude(location.getLongitude());
        Preferences.setTrackingAccuracy(location.getAccuracy());
        // Longitude goes before latitude, the argument order this LocationRequest constructor
        // takes.
        new ApiManager(new LocationRequest(location.getLongitude(), location.getLatitude()), new ResponseListener() {
            @Override
            public void onTaskComplete(Response result) {
                // Only a missing answer is logged; a non-200 status passes silently.
                if (result == null || result.getServerStatus() == null) {
                    L.w("location was not sent");
                }
            }

            @Override
            public void onTaskCancelled() {
            }
        }).sendLocation();
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
