/*
 * Passes every argument straight to the platform dialog, where monthOfYear is zero-based, as in
 * Calendar.
 */
package com.raltatro.gui.components;

import android.content.Context;

/**
 * The birthday picker. The screens read the date from its picker when OK is pressed.
 */
public class DatePickerDialog extends android.app.DatePickerDialog {

    public DatePickerDialog(Context context, OnDateSetListener listener, int year, int monthOfYear, int dayOfMonth) {
        super(context, listener, year, monthOfYear, dayOfMonth);
    }
}
