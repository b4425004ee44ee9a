/*
 * Clips every draw to a rounded rectangle covering the whole view and then lets ImageView draw the
 * image inside that clip. The clip is rebuilt on each draw.
 */
package com.lorronex.spiritgames.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView clipped to rounded corners of a sixth of its smaller side.
 */
public class RoundedImageView extends ImageView {

    private final Path clip = new Path();

    public RoundedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // A 120 by 90 view gets a radius of 90 / 6 = 15, so the corners follow the current size on
        // every draw.
        float radius = Math.min(getWidth(), getHeight()) / 6F;
        // The one Path is reused across draws, so it must be reset before the new shape is added.
        clip.reset();
        clip.addRoundRect(new RectF(0, 0, getWidth(), getHeight()), radius, radius, Path.Direction.CW);
        canvas.clipPath(clip);
        super.onDraw(canvas);
    }
}
