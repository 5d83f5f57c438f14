/*
 * The strip only measures itself; MyGalleryAdapter builds its slots from the width and height it
 * is handed.
 */
package com.raltatro.gui.components;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Gallery;

import com.raltatro.gui.adapters.MyGalleryAdapter;

/**
 * The horizontal strip of profile photos. Each slot is a square as high as the strip.
 */
@SuppressWarnings("deprecation")
public class MyGallery extends Gallery {

    public MyGallery(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Hands the slot size to the adapter when the strip's height is set. Slots made before that (a
     * selection set right after the adapter) are made again at that size.
     */
    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        // Only a change of height matters, and adapters of other types are left alone.
        if (height != oldHeight && getAdapter() instanceof MyGalleryAdapter) {
            // Example: height 200 with 10 padding at top and bottom gives square slots of 180 by
            // 180.
            int size = height - getPaddingTop() - getPaddingBottom();
            ((MyGalleryAdapter) getAdapter()).setWidth(size);
            ((MyGalleryAdapter) getAdapter()).setHeight(size);
            ((MyGalleryAdapter) getAdapter()).notifyDataSetChanged();
        }
    }
}
