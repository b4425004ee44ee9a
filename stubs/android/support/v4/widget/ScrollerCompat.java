package android.support.v4.widget;

import android.content.Context;
import android.widget.OverScroller;

/**
 * Stand-in for the support library's scroller, whose methods are known here only by their shrunk
 * names; it works through android.widget.OverScroller.
 */
public final class ScrollerCompat {
    private final OverScroller scroller;

    public ScrollerCompat(Context context) {
        scroller = new OverScroller(context);
    }

    /** start scroll */
    public void a(int startX, int startY, int dx, int dy, int duration) {
        scroller.startScroll(startX, startY, dx, dy, duration);
    }

    /** is finished */
    public boolean a() {
        return scroller.isFinished();
    }

    /** current x */
    public int b() {
        return scroller.getCurrX();
    }

    /** current y */
    public int c() {
        return scroller.getCurrY();
    }

    /** final x */
    public int d() {
        return scroller.getFinalX();
    }

    /** final y */
    public int e() {
        return scroller.getFinalY();
    }

    /** compute scroll offset */
    public boolean g() {
        return scroller.computeScrollOffset();
    }

    /** abort animation */
    public void h() {
        scroller.abortAnimation();
    }
}
