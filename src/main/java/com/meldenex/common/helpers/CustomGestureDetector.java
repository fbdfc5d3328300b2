package com.meldenex.common.helpers;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * The platform GestureDetector with one more callback, onUp, for every finger lift, so that a slow
 * drag that ends with neither a fling nor a tap is still reported.
 */
public class CustomGestureDetector {

    public interface OnGestureListener extends GestureDetector.OnGestureListener {
        boolean onUp(MotionEvent e);
    }

    private final OnGestureListener listener;
    private final GestureDetector detector;

    public CustomGestureDetector(Context context, OnGestureListener listener) {
        this.listener = listener;
        this.detector = new GestureDetector(context, listener);
    }

    /**
     * onUp comes before the lift is handed to the platform detector, so a fling or tap it reports
     * for the same event comes after onUp and is not undone by it.
     */
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            listener.onUp(event);
        }
        return detector.onTouchEvent(event);
    }
}
