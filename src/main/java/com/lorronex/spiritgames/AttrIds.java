package com.lorronex.spiritgames;

/**
 * Attribute ids read together with obtainStyledAttributes, in ascending id order.
 */
public final class AttrIds {

    /**
     * CardSlidePanel: index 0 the card margin, index 1 the stack offset.
     */
    public static final int[] card = {R.attr.cardMargin, R.attr.stackOffset};
}
