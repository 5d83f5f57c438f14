/*
 * Spinner that gives IcsSpinner the app's actionDropDownStyle attribute as its default style, so
 * XML instances take that style.
 */
package com.raltatro.gui.components;

import android.content.Context;
import android.util.AttributeSet;

import com.actionbarsherlock.internal.widget.IcsSpinner;
import com.raltatro.R;

public class MyIcsSpinner extends IcsSpinner {

    public MyIcsSpinner(Context context, AttributeSet attrs) {
        super(context, attrs, R.attr.actionDropDownStyle);
        
    }
}
