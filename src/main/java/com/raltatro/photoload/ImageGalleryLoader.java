/*
 * Keeps only the Context handed to the constructor; no method here reads it.
 */
package com.raltatro.photoload;

import android.content.Context;

/**
 * Picture loader kept by the adapters; the pictures themselves are loaded through AQuery.
 */
public class ImageGalleryLoader {

    private final Context context;

    public ImageGalleryLoader(Context context) {
        this.context = context;
    }
}
