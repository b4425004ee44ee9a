/*
 * Adapts DragHelper's events to CardSlidePanel. A capture is checked against the panel's card
 * lists and markAnimating. Each move goes to onCardMoved, and a release goes to flyCard with the
 * horizontal velocity.
 */
package com.lorronex.spiritgames.view;

import android.view.View;

/**
 * CardSlidePanel's side of DragHelper.
 */
final class DragCallback {

    final CardSlidePanel panel;

    DragCallback(CardSlidePanel panel) {
        this.panel = panel;
    }

    /**
     * Only the top card, while it shows and is not already leaving.
     */
    final boolean tryCaptureView(View child, int pointerId) {
        // Because of short-circuit order, markAnimating runs only after the other three checks
        // have passed.
        return panel.cardViews.indexOf(child) == 0 && child.getVisibility() == View.VISIBLE
                && !panel.pendingViews.contains(child) && panel.markAnimating();
    }

    final void onViewPositionChanged(View changedView) {
        panel.onCardMoved(changedView);
    }

    final void onViewReleased(View releasedChild, float xvel, float yvel) {
        panel.flyCard(releasedChild, xvel);
    }
}
