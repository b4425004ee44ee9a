/*
 * A Gallery with only the XML-inflation constructor, so it can be declared in layouts but not
 * built from code with just a Context.
 */
package com.lorronex.spiritgames.view.components.ui.containers;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Gallery;

/**
 * A horizontal strip of the adapter's pictures.
 */
public class FeatureCoverFlow extends Gallery {

    public FeatureCoverFlow(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
