/*
 * Only stores the push id in Preferences and sets GCMRegistrar's registered-on-server flag. No
 * request is sent here; the id reaches the server with the next log-in or sign-up.
 */
package com.raltatro.util;

import android.content.Context;

import com.google.android.gcm.GCMRegistrar;

/**
 * The server learns the push id with every log-in and sign-up (ApiManager sends
 * Preferences.getPushId()), so registering stores the new id for those requests.
 */
public final class GCMServerUtilities {

    private GCMServerUtilities() {
    }

    public static void register(Context context, String registrationId) {
        L.i("push id %s is passed to the server with the next log-in", registrationId);
        Preferences.setPushId(registrationId);
        GCMRegistrar.setRegisteredOnServer(context, true);
    }

    public static void unregister(Context context, String registrationId) {
        L.i("push id %s is no longer registered", registrationId);
        // Clearing to an empty string means later requests carry an empty push id.
        Preferences.setPushId("");
        GCMRegistrar.setRegisteredOnServer(context, false);
    }
}
