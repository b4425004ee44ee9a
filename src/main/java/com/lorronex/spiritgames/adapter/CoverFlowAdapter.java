/*
 * Feeds the detail screen's cover flow one ImageView per image URL in items, which
 * GameDetailActivity sets directly. Rows are recycled through a CoverViewHolder kept in the view
 * tag, and images load through the global ImageLoader with its default options.
 */
package com.lorronex.spiritgames.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.lorronex.spiritgames.R;

import java.util.ArrayList;
import java.util.List;

public final class CoverFlowAdapter extends BaseAdapter {

    private Context context;
    public List items = new ArrayList(0);

    public CoverFlowAdapter(Context context) {
        this.context = context;
    }

    @Override
    public final int getCount() {
        // A null list counts as empty, so the cover flow shows nothing.
        return this.items == null ? 0 : this.items.size();
    }

    @Override
    public final Object getItem(int position) {
        return this.items.get(position);
    }

    @Override
    public final long getItemId(int position) {
        // Positions serve as ids, so ids change when the list changes.
        return position;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        CoverViewHolder holder;
        if (convertView == null) {
            convertView = ((LayoutInflater) this.context.getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE))
                    .inflate(R.layout.item_coverflow, null);
            holder = new CoverViewHolder();
            holder.image = (ImageView) convertView.findViewById(R.id.image);
            convertView.setTag(holder);
        } else {
            // A recycled view already carries its holder, so findViewById runs only once per
            // inflated view.
            holder = (CoverViewHolder) convertView.getTag();
        }
        // Each element must be a String URL; no options are passed, so the application's default
        // options apply.
        ImageLoader.getInstance().displayImage(
                (String) this.items.get(position),
                holder.image
        );
        return convertView;
    }
}
