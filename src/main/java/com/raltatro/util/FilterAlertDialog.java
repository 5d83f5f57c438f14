/*
 * Wraps an AlertDialog whose content view is inflated once in the constructor. Callers use
 * getInflatedView to find and wire child views, then show and dismiss the same dialog instance as
 * often as needed.
 */
package com.raltatro.util;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

public class FilterAlertDialog {
    private Context context;
    private LayoutInflater inflater;
    private View view;

    private AlertDialog alertDialog;

    public FilterAlertDialog(Context context, int layoutIdInflater) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        // The view is inflated with no parent, so its root layout params are not applied until the
        // dialog attaches it.
        view = inflater.inflate(layoutIdInflater, null);
        initAlertDialog();
    }

    private void initAlertDialog() {
        AlertDialog.Builder adb = new AlertDialog.Builder(context);
        adb.setView(view);
        alertDialog = adb.create();
    }

    public void showDialog() {
        alertDialog.show();
    }

    public void dismissDialog() {
        alertDialog.dismiss();
    }

    public View getInflatedView() {
        return view;
    }
}
