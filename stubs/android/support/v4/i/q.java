package android.support.v4.i;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Stand-in for the support library's gesture detector, known here only by its shrunk names: field
 * a answers a(event) through a platform GestureDetector.
 */
public final class q {
    public final Detector a;

    public q(Context context, GestureDetector.OnGestureListener listener) {
        a = new Detector(new GestureDetector(context, listener));
    }

    public static final class Detector {
        private final GestureDetector detector;

        Detector(GestureDetector detector) {
            this.detector = detector;
        }

        /** on touch event */
        public boolean a(MotionEvent event) {
            return detector.onTouchEvent(event);
        }
    }
}
