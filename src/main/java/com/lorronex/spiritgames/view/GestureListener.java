/*
 * Decides, for a GestureDetector made with a CardSlidePanel, whether a scroll counts as a drag. It
 * reads the panel's scaled touch slop once, when constructed, and compares each scroll step
 * against it.
 */
package com.lorronex.spiritgames.view;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

/**
 * Accepts a scroll that has moved past the touch slop, so the panel takes over the drag.
 */
final class GestureListener extends GestureDetector.SimpleOnGestureListener {

    private final int touchSlop;

    GestureListener(CardSlidePanel panel) {
        this.touchSlop = ViewConfiguration.get(panel.getContext()).getScaledTouchSlop();
    }

    @Override
    public final boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        // The absolute horizontal and vertical distances are added. With a slop of 16 px, a step
        // of -10 and 7 sums to 17 and is accepted, while a sum of exactly 16 is not.
        return Math.abs(distanceX) + Math.abs(distanceY) > touchSlop;
    }
}
