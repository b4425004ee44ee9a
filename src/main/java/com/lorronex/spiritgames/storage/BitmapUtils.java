/*
 * Produces Bitmaps from either an image resource or any Drawable. loadBitmap decodes through the
 * context's resources. fromDrawable reuses a BitmapDrawable's bitmap, and for any other drawable
 * it paints onto a new ARGB_8888 bitmap.
 */
package com.lorronex.spiritgames.storage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

public final class BitmapUtils {

    public static Bitmap loadBitmap(final Context context, final int resId) {
        return BitmapFactory.decodeResource(context.getResources(), resId);
    }

    /**
     * A BitmapDrawable's own bitmap; any other drawable is drawn at its intrinsic size, at least
     * 1 x 1.
     */
    public static Bitmap fromDrawable(final Drawable drawable) {
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        // Drawables without an intrinsic size report -1, and createBitmap rejects sizes below 1,
        // so Math.max turns a -1 x -1 drawable into a 1 x 1 bitmap.
        final Bitmap bitmap = Bitmap.createBitmap(Math.max(1, drawable.getIntrinsicWidth()),
                Math.max(1, drawable.getIntrinsicHeight()), Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(bitmap);
        // Bounds are set to the whole canvas so draw fills the bitmap. This leaves the drawable's
        // bounds changed.
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }
}
