/*
 * Turns fling gestures into swipe-left or swipe-right callbacks. A fling counts only when it is at
 * least as wide as it is tall, longer than a density-scaled distance and faster than the system's
 * minimum fling velocity. The sign of the horizontal velocity picks the direction.
 */
package com.torledex.droid.util;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import com.torledex.droid.Globals;

public class SwipeDetector extends GestureDetector.SimpleOnGestureListener {

    private int minScaledVelocity;

    public static final float FLING_PATH_WIDTH_IN_DIPS = 60f;
    public static final float FLING_DISTANCE_IN_DIPS = 30f;

    public interface SwipeListener {
        void swipeLeft();
        void swipeRight();
    }

    Context context;
    SwipeListener listener;

    public SwipeDetector(Context context, SwipeListener listener) {
        this.context = context;
        this.listener = listener;
        // The minimum velocity is scaled for this device by ViewConfiguration.
        minScaledVelocity = ViewConfiguration.get(context).getScaledMinimumFlingVelocity();
    }

    @Override
    public boolean onFling (MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

        // Only horizontal swipes are handled.

        double flingPathHeight = Math.abs(e1.getY() - e2.getY());
        double flingPathWidth = Math.abs(e1.getX() - e2.getX());

        // Dips become pixels, rounded: at density 1.5, 30 × 1.5 + 0.5 = 45.5, so 45 pixels.
        int FLING_MIN_DISTANCE = (int)(FLING_DISTANCE_IN_DIPS * Globals.screenDensity + 0.5f);
        int FLING_PATH_WIDTH = (int)(FLING_PATH_WIDTH_IN_DIPS * Globals.screenDensity + 0.5f);

        // A fling exactly as tall as it is wide still counts as horizontal.
        if (flingPathHeight > flingPathWidth) return false;

        // The fling must travel further than 30 dips (in pixels at this density).
        if (flingPathWidth <= FLING_MIN_DISTANCE) return false;

        if (Math.abs(velocityX) <= minScaledVelocity) return false;

        if (listener != null) {
            // Negative X velocity means the finger moved left.
            if (velocityX < 0) {
                listener.swipeLeft();
            } else {
                listener.swipeRight();
            }
        }
        // The fling is reported as handled even when no listener is set.
        return true;
    }
}
