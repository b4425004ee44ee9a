package android.support.v4.i;

import android.view.MotionEvent;

/**
 * Stand-in for the support library's MotionEvent helpers, known here only by their shrunk names.
 */
public final class at {
    /** action masked */
    public static int a(MotionEvent event) {
        return event.getActionMasked();
    }

    /** action index */
    public static int b(MotionEvent event) {
        return event.getActionIndex();
    }

    /** pointer id at index */
    public static int b(MotionEvent event, int index) {
        return event.getPointerId(index);
    }

    /** pointer count */
    public static int c(MotionEvent event) {
        return event.getPointerCount();
    }

    /** x at index */
    public static float c(MotionEvent event, int index) {
        return event.getX(index);
    }

    /** y at index */
    public static float d(MotionEvent event, int index) {
        return event.getY(index);
    }
}
