/*
 * Singleton that tracks device location through the system LocationManager and registers itself as
 * listener on the GPS and network providers. It runs in one of two update modes: as fast as
 * possible (0 ms, 0 m) while no fix is known, and throttled (one minute, 500 m) once a fix exists.
 * isZerosUpdates records the current mode so getLastKnownLocation can switch it. startTrace
 * registers and stopTrace unregisters.
 */
package com.raltatro.util;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

public final class LocationProvider implements LocationListener {
    private static final long MIN_TIME_UPDATE = 60000; // 1 min.
    private static final float MIN_DISTANCE_UPDATE = 500; // 500 meters

    /**
     * Created eagerly when the class loads, so AppUtil.getContext must already return a context by
     * the first access.
     */
    private static LocationProvider instance = new LocationProvider();

    private LocationManager locationManager;
    private Location lastKnownLocation;

    /**
     * True when the last registration used zero time and zero distance, meaning the fast mode.
     */
    private boolean isZerosUpdates;

    private LocationProvider() {
        locationManager = (LocationManager) AppUtil.getContext().getSystemService(Context.LOCATION_SERVICE);
        L.d("Start tracing location");
    }

    public static LocationProvider getInstance() {
        return instance;
    }

    /**
     * Start tracing location. Once started will be start location requests.
     */
    public void startTrace() {
        // The mode is picked only from the cached field, which is filled by getLastKnownLocation
        // or onLocationChanged; on a first call with nothing cached it starts in the fast mode.
        if (lastKnownLocation != null) {
            setRequestLocationUpdates(MIN_TIME_UPDATE, MIN_DISTANCE_UPDATE);
        } else {
            setRequestLocationUpdates(0, 0);
        }
    }

    /**
     * Stop tracing location. Once stopped will stopped location requests.
     */
    public void stopTrace() {
        L.d("Stop tracing location");
        locationManager.removeUpdates(this);
    }

    /**
     * Returns the last known location of the GPS provider, or else of the first provider that has one.
     *
     * @return last known location
     */
    public Location getLastKnownLocation() {
        // GPS is tried first; when it has a fix, the update mode is left unchanged.
        lastKnownLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (lastKnownLocation == null) {
            L.d("GPS_PROVIDER disable");
            // Takes the first provider in getAllProviders order that has a cached fix, and GPS is
            // queried again in this loop.
            for (String provider : locationManager.getAllProviders()) {
                lastKnownLocation = locationManager.getLastKnownLocation(provider);
                if (lastKnownLocation != null) {
                    break;
                }
            }
            L.d("last known location = " + lastKnownLocation);
            // With no fix anywhere, switches to fast updates; with a fix found while in fast mode,
            // drops to the throttled one. Either change re-registers the listener, even after
            // stopTrace.
            if (lastKnownLocation == null) {
                setRequestLocationUpdates(0, 0);
            } else {
                if (isZerosUpdates) {
                    setRequestLocationUpdates(MIN_TIME_UPDATE, MIN_DISTANCE_UPDATE);
                }
            }
        }
        return lastKnownLocation;
    }

    /**
     * Start request location updates.
     *
     * @param minTime     0 - for max of location determine
     * @param minDistance 0 - for max of location determine
     */
    public void setRequestLocationUpdates(long minTime, float minDistance) {
        L.d("Location updates minTime = " + minTime + ", minDistance = " + minDistance);

        isZerosUpdates = (minTime == 0) && (minDistance == 0);

        // Earlier registrations are removed first so the listener never stays registered under the
        // old intervals as well as the new ones.
        locationManager.removeUpdates(this);
        // A provider the device does not have is skipped. requestLocationUpdates throws
        // SecurityException without location permission.
        if (locationManager.getProvider(LocationManager.GPS_PROVIDER) != null) {
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, minTime, minDistance, this);
        }
        if (locationManager.getProvider(LocationManager.NETWORK_PROVIDER) != null) {
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, minTime, minDistance, this);
        }
    }

    public LocationManager getLocationManager() {
        return locationManager;
    }

    /**
     * Queries the last known location first, which may also switch the update mode. The delivered
     * location is cached only when no provider has a fix, because getLastKnownLocation already
     * assigns the field when it finds one.
     */
    @Override
    public void onLocationChanged(Location location) {
        Location loc = getLastKnownLocation();
        if (loc == null) {
            lastKnownLocation = location;
        }
    }

    @Override
    public void onStatusChanged(String s, int i, Bundle bundle) {
    }

    @Override
    public void onProviderEnabled(String provider) {
        L.d("Provider " + provider + " is enabled");
    }

    @Override
    public void onProviderDisabled(String provider) {
        L.d("Provider " + provider + " is disabled");
    }
}
