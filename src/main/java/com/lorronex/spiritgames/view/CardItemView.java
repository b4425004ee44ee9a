/*
 * Displays one game as a card. The constructor inflates card_item into this layout, looks up its
 * child views and builds the icon's display options. bind fills those views from a GameInfo and
 * keeps its appId. The panel that stacks these cards calls bind again each time it reuses a card,
 * and reads the id back through getAppId.
 */
package com.lorronex.spiritgames.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.lorronex.spiritgames.R;
import com.lorronex.spiritgames.bean.GameInfo;

@SuppressLint("NewApi")
public class CardItemView extends LinearLayout {

    /**
     * Public so the panel can attach its click listener to the image and can show, hide or animate
     * descView directly.
     */
    public ImageView cardImageView;
    private TextView userNameView;
    private TextView descriptionView;
    public ImageView iconView;
    public View contentView;
    public View descView;
    private DisplayImageOptions displayOptions;
    private String appId;

    public CardItemView(Context context) {
        this(context, null);
    }

    public CardItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CardItemView(Context context, AttributeSet attrs, int style) {
        super(context, attrs, style);
        inflate(context, R.layout.card_item, this);

        cardImageView = (ImageView) findViewById(R.id.card_image_view);
        userNameView = (TextView) findViewById(R.id.card_user_name);
        descriptionView = (TextView) findViewById(R.id.card_other_description);
        iconView = (ImageView) findViewById(R.id.card_icon_view);
        contentView = findViewById(R.id.content);
        descView = findViewById(R.id.desc);

        // These options are used only for the icon. A placeholder shows while loading, for an
        // empty URI and on failure. RGB_565 takes two bytes per pixel instead of four. Loaded
        // icons fade in over 300 ms and are cached in memory and on disk.
        displayOptions = new DisplayImageOptions.Builder()
                .bitmapConfig(Bitmap.Config.RGB_565)
                .imageScaleType(ImageScaleType.EXACTLY)
                .showImageOnLoading(R.mipmap.feature_ic)
                .showImageForEmptyUri(R.mipmap.feature_ic)
                .displayer(new FadeInBitmapDisplayer(300, true, false, false))
                .showImageOnFail(R.mipmap.feature_ic)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();
    }

    /**
     * The card image uses the loader's default options. With no pictures it is not reset, so a
     * reused card keeps the picture it showed before.
     */
    public final void bind(GameInfo gameInfo) {
        if (gameInfo.picList != null && gameInfo.picList.length != 0) {
            ImageLoader.getInstance().displayImage(gameInfo.picList[0], cardImageView);
        }
        userNameView.setText(gameInfo.title);
        descriptionView.setText(gameInfo.description2);
        ImageLoader.getInstance().displayImage(gameInfo.iconUrl, iconView, displayOptions);
        // The panel reads this back for stat events and onCardPageChanged.
        appId = gameInfo.appId;
    }

    public String getAppId() {
        return appId;
    }
}
