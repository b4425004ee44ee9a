/*
 * Routes clicks to the panel. The two buttons are matched by identity and call dismissTop with the
 * types 0 and 1 that onCardAction reports. Any other view reports the panel's currentIndex.
 */
package com.lorronex.spiritgames.view;

import android.view.View;

/**
 * The left button ignores the top card, the right one downloads it, and a card image opens its
 * details.
 */
final class ClickListener implements View.OnClickListener {

    final CardSlidePanel panel;

    ClickListener(CardSlidePanel panel) {
        this.panel = panel;
    }

    @Override
    public final void onClick(View view) {
        if (view == panel.leftButton) {
            panel.dismissTop(0);
        } else if (view == panel.rightButton) {
            panel.dismissTop(1);
        } else if (panel.switchListener != null) {
            panel.switchListener.onCardClicked(panel.currentIndex);
        }
    }
}
