/*
 * TextView that loads its typeface from an asset path given in the res-auto attribute
 * typefaceFromAssets. When the attribute is absent or the asset cannot be loaded, it logs a
 * warning and keeps the default typeface.
 */
package com.raltatro.gui.components;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.raltatro.util.AppUtil;
import com.raltatro.util.L;

public class TextViewTypeface extends TextView {

    public TextViewTypeface(Context context, AttributeSet attrs) {
        super(context, attrs);
        // attrs is dereferenced directly, so this view only works when inflated from XML. The
        // value is a font path relative to the assets folder.
        String finalTypeface = attrs.getAttributeValue("http://schemas.android.com/apk/res-auto", "typefaceFromAssets");
        init(finalTypeface);
    }

    private void init(String finalTypeface) {
        if (finalTypeface == null) {
            L.w("Attribute app:typefaceFromAssets in xml is missing. Used a default font.");
        } else {
            try {
                // Reads assets through AppUtil's context rather than this view's own context.
                Typeface myFont = Typeface.createFromAsset(AppUtil.getContext().getAssets(), finalTypeface);
                setTypeface(myFont);
            } catch (Exception e) {
                L.w("The chosen font is missing in the assets folder. Used a default font.");
            }
        }
    }
}
