/*
 * One matrix holds the picture's transform, and zoom holds its scale relative to the fit. fit()
 * resets both whenever the drawable or the view size changes. Pinch events pass through the
 * ScaleGestureDetector into zoomBy, which post-scales the matrix by the ratio of the new zoom to
 * the old one. Every touch is consumed, and only pinches have an effect.
 */
package com.raltatro.gui.activities;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An image that starts fitted into the view and centred, and zooms with two fingers from that fit
 * up to the maximum zoom.
 */
public class TouchImageView extends ImageView {

    private final Matrix matrix = new Matrix();
    private final ScaleGestureDetector scaleDetector;
    /**
     * Upper bound on zoom, relative to the fit. Lowering it with setMaxZoom below the current zoom
     * takes effect on the next scale step, which clamps to the new bound.
     */
    private float maxZoom = 3f;
    private float zoom = 1f;

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // MATRIX scale type is required for setImageMatrix to be applied.
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
    }

    public void setMaxZoom(float maxZoom) {
        this.maxZoom = maxZoom;
    }

    public float getZoom() {
        return zoom;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        fit();
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        fit();
    }

    /** Fits the whole picture into the view and centres it, as FIT_CENTER does; that is zoom 1. */
    private void fit() {
        // Before layout the width is 0, and without a drawable there is nothing to fit;
        // onSizeChanged calls this again once the view has a size.
        if (getDrawable() == null || getWidth() == 0) {
            return;
        }
        RectF picture = new RectF(0, 0, getDrawable().getIntrinsicWidth(), getDrawable().getIntrinsicHeight());
        matrix.setRectToRect(picture, new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        zoom = 1f;
        setImageMatrix(matrix);
    }

    /**
     * Scales around the focus point; the zoom stays between the fit (1) and the maximum zoom, and
     * back at 1 the picture is fitted and centred again.
     */
    public void zoomBy(float factor, float focusX, float focusY) {
        // Example with max 3: zoom 2 and factor 1.8 give 3.6, clamped to 3, so the post-scale is
        // 1.5; zoom 1.2 and factor 0.5 give 0.6, clamped to 1, so the picture is fitted again.
        float newZoom = Math.max(1f, Math.min(maxZoom, zoom * factor));
        if (newZoom == 1f) {
            fit();
            return;
        }
        // Scaling by the ratio keeps the total scale equal to the fit scale times zoom; scaling
        // around the focus keeps the point between the fingers in place.
        matrix.postScale(newZoom / zoom, newZoom / zoom, focusX, focusY);
        zoom = newZoom;
        setImageMatrix(matrix);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        // Returns true so the view keeps receiving the rest of the gesture.
        return true;
    }
}
