/*
 * Acceptance is stored under a key made of eula_ and the version name, so every new version name
 * asks again. show() returns at once when that key holds 1; otherwise it opens a dialog that can't
 * be cancelled and waits for one of its two buttons.
 */
package com.raltatro.gui.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.raltatro.R;
import com.raltatro.util.AppUtil;

/**
 * Shows the licence agreement until it is accepted once for this version. Declining closes the app.
 */
public class SimpleEula {

    private static final String EULA_PREFIX = "eula_";

    private final Activity activity;

    public SimpleEula(Activity activity) {
        this.activity = activity;
    }

    public void show() {
        final String eulaKey = EULA_PREFIX + AppUtil.getVersionName();
        if (AppUtil.getSharedPrefInteger(eulaKey, 0) == 1) {
            return;
        }
        new AlertDialog.Builder(activity)
                .setTitle(R.string.eula_title)
                .setMessage(R.string.eula_text)
                .setCancelable(false)
                .setPositiveButton(R.string.eula_accept, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Stores 1, the value show() checks; only the accept button writes it.
                        AppUtil.putSharedPref(eulaKey, 1);
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(R.string.eula_decline, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Finishes only the activity passed in, and nothing is stored, so the
                        // dialog comes back on the next show().
                        activity.finish();
                    }
                })
                .show();
    }
}
