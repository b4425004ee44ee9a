package com.lorronex.spiritgames.view;

/**
 * Events of CardSlidePanel.
 */
public interface CardSwitchCallback {
    /**
     * A tap on the card image of the item at index.
     */
    void onCardClicked(int index);

    /**
     * The card at index leaves: type 0 to the left (ignore), 1 to the right (download).
     */
    void onCardAction(int index, int type);

    /**
     * The card at index, holding itemId, is now on top.
     */
    void onCardPageChanged(int index, String itemId);
}
