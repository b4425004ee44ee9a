/*
 * Gives the button an oval ShapeDrawable background filled with one fixed colour in place of the
 * platform's default background. Text, layout attributes and click handling stay those of Button.
 */
package com.lorronex.spiritgames.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * A round button; its word is the layout's text.
 */
public class FloatingActionButton extends Button {

    public FloatingActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        ShapeDrawable round = new ShapeDrawable(new OvalShape());
        round.getPaint().setColor(Color.rgb(0xE6, 0x4A, 0x19));
        setBackground(round);
    }
}
