/*
 * Moves the panel's children with the pointer and starts their settles. processTouchEvent records
 * each pointer's down position and last position in arrays indexed by pointer id. A pointer
 * captures the topmost child under it, either at once on down or after its horizontal travel
 * passes touch slop. The captured view is then moved by each event's delta, and on release the
 * velocity goes to DragCallback. The callback may call smoothSlideViewTo, which only starts the
 * OverScroller; setIdleRunnable later returns the state to 0.
 */
package com.lorronex.spiritgames.view;

import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.OverScroller;

import java.util.Arrays;

/**
 * Drags a child of the panel with the pointer and settles children with a scroller. dragState is
 * 0 idle, 1 dragging, 2 settling.
 */
final class DragHelper {

    /**
     * Assigned only in setDragState.
     */
    int dragState;
    int trackingEdges;
    /**
     * Set by a capture or by smoothSlideViewTo. It stays set while settling.
     */
    View capturedView;
    /**
     * Obtained lazily and recycled by cancel, so a gesture that starts with ACTION_DOWN measures
     * its velocity from scratch.
     */
    VelocityTracker velocityTracker;
    /**
     * Indexed by pointer id rather than pointer index, and starts empty. Only saveInitialMotion
     * grows it.
     */
    float[] initialMotionX = new float[0];
    float[] initialMotionY = new float[0];
    /**
     * Edge bit mask per pointer id, recorded at down.
     */
    int[] initialEdgesTouched = new int[0];
    final OverScroller scroller;
    final DragCallback callback;
    final ViewGroup parentView;

    /**
     * Posted by the panel once the scroller has finished.
     */
    final Runnable setIdleRunnable = new Runnable() {
        @Override
        public void run() {
            setDragState(0);
        }
    };

    private float[] lastMotionX = new float[0];
    private float[] lastMotionY = new float[0];
    /**
     * -1 means no pointer owns the view, as after cancel or once a settle starts.
     */
    private int activePointerId = -1;
    private final int touchSlop;
    private final float maxVelocity;
    private final int edgeSize;

    private DragHelper(ViewGroup parent, DragCallback callback) {
        ViewConfiguration configuration = ViewConfiguration.get(parent.getContext());
        this.touchSlop = configuration.getScaledTouchSlop();
        this.maxVelocity = configuration.getScaledMaximumFlingVelocity();
        // 20dp
        this.edgeSize = (int) (20 * parent.getResources().getDisplayMetrics().density + 0.5F);
        this.scroller = new OverScroller(parent.getContext());
        this.parentView = parent;
        this.callback = callback;
    }

    static DragHelper create(ViewGroup parent, DragCallback callback) {
        return new DragHelper(parent, callback);
    }

    /**
     * Only a real change of state has an effect; entering 0 drops capturedView.
     */
    void setDragState(int state) {
        if (dragState != state) {
            dragState = state;
            if (state == 0) {
                capturedView = null;
            }
        }
    }

    /**
     * Ends the current gesture; a settling view keeps settling.
     */
    void cancel() {
        activePointerId = -1;
        // The arrays are zeroed but keep their length, so pointer ids already seen need no
        // regrowth.
        Arrays.fill(initialMotionX, 0);
        Arrays.fill(initialMotionY, 0);
        Arrays.fill(lastMotionX, 0);
        Arrays.fill(lastMotionY, 0);
        Arrays.fill(initialEdgesTouched, 0);
        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
    }

    /**
     * Ids beyond the arrays were never saved, so there is nothing to clear.
     */
    void clearMotionHistory(int pointerId) {
        if (pointerId < initialMotionX.length) {
            initialMotionX[pointerId] = 0;
            initialMotionY[pointerId] = 0;
            lastMotionX[pointerId] = 0;
            lastMotionY[pointerId] = 0;
            initialEdgesTouched[pointerId] = 0;
        }
    }

    void saveInitialMotion(float x, float y, int pointerId) {
        // All five arrays grow together and always share one length. For example, a first down
        // with id 0 gives length 1, and a later down with id 2 gives length 3 with slot 1 left at
        // zero.
        if (pointerId >= initialMotionX.length) {
            initialMotionX = Arrays.copyOf(initialMotionX, pointerId + 1);
            initialMotionY = Arrays.copyOf(initialMotionY, pointerId + 1);
            lastMotionX = Arrays.copyOf(lastMotionX, pointerId + 1);
            lastMotionY = Arrays.copyOf(lastMotionY, pointerId + 1);
            initialEdgesTouched = Arrays.copyOf(initialEdgesTouched, pointerId + 1);
        }
        // The last position starts equal to the down position, so the first drag delta is measured
        // from the down point.
        initialMotionX[pointerId] = lastMotionX[pointerId] = x;
        initialMotionY[pointerId] = lastMotionY[pointerId] = y;
        // Edges 1 left, 2 top, 4 right, 8 bottom.
        int edges = 0;
        // A touch near the top-left corner, for example, sets 1 | 2 = 3.
        if (x < parentView.getLeft() + edgeSize) edges |= 1;
        if (y < parentView.getTop() + edgeSize) edges |= 2;
        if (x > parentView.getRight() - edgeSize) edges |= 4;
        if (y > parentView.getBottom() - edgeSize) edges |= 8;
        initialEdgesTouched[pointerId] = edges;
    }

    /**
     * Ids without a saved down are skipped so the arrays are never indexed past their end.
     */
    void saveLastMotion(MotionEvent event) {
        for (int i = 0; i < event.getPointerCount(); i++) {
            int pointerId = event.getPointerId(i);
            if (pointerId < lastMotionX.length) {
                lastMotionX[pointerId] = event.getX(i);
                lastMotionY[pointerId] = event.getY(i);
            }
        }
    }

    /**
     * A drag from a tracked edge starts nothing of its own in this panel; cards are captured by
     * touch.
     */
    void reportNewEdgeDrags(float dx, float dy, int pointerId) {
    }

    /**
     * Only horizontal travel counts. With a slop of 8 px, a pointer that moved 40 px down and 3 px
     * sideways never passes. A null child never passes.
     */
    boolean checkTouchSlop(View child, float dx) {
        return child != null && Math.abs(dx) > touchSlop;
    }

    /**
     * The topmost child whose bounds hold the point, or null.
     */
    View findTopChildUnder(int x, int y) {
        // The scan runs from the last child, which is drawn on top, so the front view wins where
        // views overlap. Bounds are half-open, so x equal to getRight() is outside.
        for (int i = parentView.getChildCount() - 1; i >= 0; i--) {
            View child = parentView.getChildAt(i);
            if (x >= child.getLeft() && x < child.getRight() && y >= child.getTop() && y < child.getBottom()) {
                return child;
            }
        }
        return null;
    }

    /**
     * Capturing the same view again with the same pointer succeeds without asking the callback.
     * Otherwise the callback decides, and a refusal changes nothing.
     */
    boolean tryCaptureView(View toCapture, int pointerId) {
        if (toCapture == capturedView && activePointerId == pointerId) {
            return true;
        }
        if (toCapture != null && callback.tryCaptureView(toCapture, pointerId)) {
            activePointerId = pointerId;
            capturedView = toCapture;
            setDragState(1);
            return true;
        }
        return false;
    }

    /**
     * Starts settling the view at (finalLeft, finalTop); false when it is already there.
     */
    boolean smoothSlideViewTo(View child, int finalLeft, int finalTop) {
        capturedView = child;
        activePointerId = -1;
        int dx = finalLeft - child.getLeft();
        int dy = finalTop - child.getTop();
        // When the view is already in place, any running scroll stops and the state goes to 0 at
        // once, so the caller has nothing to wait for.
        if (dx == 0 && dy == 0) {
            scroller.abortAnimation();
            setDragState(0);
            return false;
        }
        // Starting from the view's current left and top makes the scroller's current values
        // absolute positions for the view; the settle lasts 300 ms.
        scroller.startScroll(child.getLeft(), child.getTop(), dx, dy, 300);
        setDragState(2);
        return true;
    }

    void processTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            // A new down first clears the previous gesture's history and tracker, so this event is
            // recorded fresh.
            cancel();
        }
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(event);
        switch (action) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN: {
                int index = event.getActionIndex();
                int pointerId = event.getPointerId(index);
                float x = event.getX(index);
                float y = event.getY(index);
                saveInitialMotion(x, y, pointerId);
                // A second pointer captures only when nothing is dragged.
                if (action == MotionEvent.ACTION_DOWN || dragState == 0) {
                    // With no child under the point this capture fails, and the pointer can still
                    // capture later by passing slop in ACTION_MOVE.
                    tryCaptureView(findTopChildUnder((int) x, (int) y), pointerId);
                }
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                if (dragState == 1) {
                    int index = event.findPointerIndex(activePointerId);
                    // The index is negative when the active pointer is missing from this event,
                    // and then nothing moves.
                    if (index >= 0) {
                        // Each delta is taken against the previous event: a last x of 100.0 and a
                        // new x of 112.7 give a dx of 12.
                        int dx = (int) (event.getX(index) - lastMotionX[activePointerId]);
                        int dy = (int) (event.getY(index) - lastMotionY[activePointerId]);
                        dragBy(dx, dy);
                    }
                } else {
                    // When not dragging, the first pointer to pass slop over a capturable child
                    // takes the view. This event's travel is not applied, so dragging starts from
                    // the next ACTION_MOVE.
                    for (int i = 0; i < event.getPointerCount(); i++) {
                        int pointerId = event.getPointerId(i);
                        if (pointerId >= initialMotionX.length) {
                            continue;
                        }
                        float x = event.getX(i);
                        float y = event.getY(i);
                        float dx = x - initialMotionX[pointerId];
                        View toCapture = findTopChildUnder((int) x, (int) y);
                        if (checkTouchSlop(toCapture, dx) && tryCaptureView(toCapture, pointerId)) {
                            break;
                        }
                    }
                }
                // Runs after the drag so that the next delta is relative to this event.
                saveLastMotion(event);
                break;
            }
            case MotionEvent.ACTION_POINTER_UP: {
                int pointerId = event.getPointerId(event.getActionIndex());
                // Only lifting the pointer that owns the drag releases the view; lifting any other
                // pointer just drops its history.
                if (dragState == 1 && pointerId == activePointerId) {
                    releaseCapturedView();
                }
                clearMotionHistory(pointerId);
                break;
            }
            case MotionEvent.ACTION_UP:
                if (dragState == 1) {
                    releaseCapturedView();
                }
                // cancel comes after the release because releaseCapturedView still needs the
                // velocity tracker that cancel recycles.
                cancel();
                break;
            case MotionEvent.ACTION_CANCEL:
                if (dragState == 1) {
                    // A cancelled gesture is released with zero velocity instead of a measured
                    // one.
                    callback.onViewReleased(capturedView, 0, 0);
                    // If the callback started no settle, the view stays where it is and the state
                    // goes to 0.
                    if (dragState == 1) {
                        setDragState(0);
                    }
                }
                cancel();
                break;
            default:
                break;
        }
    }

    /**
     * The offset calls shift the view without a layout pass, and the callback is told only when
     * something actually moved.
     */
    private void dragBy(int dx, int dy) {
        if (dx != 0) {
            capturedView.offsetLeftAndRight(dx);
        }
        if (dy != 0) {
            capturedView.offsetTopAndBottom(dy);
        }
        if (dx != 0 || dy != 0) {
            callback.onViewPositionChanged(capturedView);
        }
    }

    /**
     * Hands the view to the callback with the pointer's velocity in px/s; a view the callback
     * does not settle goes idle where it is.
     */
    private void releaseCapturedView() {
        // A units value of 1000 gives pixels per second, each axis clamped to plus or minus
        // maxVelocity.
        velocityTracker.computeCurrentVelocity(1000, maxVelocity);
        callback.onViewReleased(capturedView, velocityTracker.getXVelocity(activePointerId),
                velocityTracker.getYVelocity(activePointerId));
        if (dragState == 1) {
            setDragState(0);
        }
    }
}
