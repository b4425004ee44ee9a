/*
 * Holds an inflated row's ImageView in its tag, so reuse skips the lookup.
 */
package com.lorronex.spiritgames.adapter;

import android.widget.ImageView;

final class CoverViewHolder {
    public ImageView image;
}
