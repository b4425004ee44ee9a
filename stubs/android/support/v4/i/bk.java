package android.support.v4.i;

import android.view.View;

/**
 * Stand-in for the support library's View helpers, known here only by their shrunk names.
 */
public final class bk {
    /** post invalidate on animation */
    public static void d(View view) {
        view.postInvalidateOnAnimation();
    }
}
