/*
 * Shows one game, which arrives as the Parcelable extra "bean": a cover flow of its pictures at
 * half the screen height, plus its icon, title and descriptions. The floating button hands the
 * game to AppLauncher, sends a download stat, sets result 1 and closes the screen. MainActivity
 * reads that result and dismisses the top card. Without the extra, the views stay empty.
 */
package com.lorronex.spiritgames.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Html;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.lorronex.spiritgames.R;
import com.lorronex.spiritgames.adapter.CoverFlowAdapter;
import com.lorronex.spiritgames.bean.GameInfo;
import com.lorronex.spiritgames.stat.StatParams;
import com.lorronex.spiritgames.stat.StatReporter;
import com.lorronex.spiritgames.storage.AppLauncher;
import com.lorronex.spiritgames.view.FloatingActionButton;
import com.lorronex.spiritgames.view.RoundedImageView;
import com.lorronex.spiritgames.view.components.ui.containers.FeatureCoverFlow;

import java.util.Arrays;

public class GameDetailActivity extends BaseActivity implements View.OnClickListener {
    private FeatureCoverFlow coverFlow; // 轮播图容器
    private CoverFlowAdapter adapter; // 轮播图适配器
    private TextView nameView; // 应用名称
    private TextView descView; // 应用描述
    private TextView descriptionView; // 应用简介
    private RoundedImageView iconView; // 应用icon
    private GameInfo game;

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back:
                // Back closes the screen without setting a result, so MainActivity keeps its top
                // card.
                onBackPressed();
                return;
            case R.id.detail_main_floatingbar:
                StatParams stat = new StatParams();
                stat.event = "CLICK_DOWN_DETAIL";
                stat.page = "DETAIL";

                if (this.game != null) {
                    AppLauncher.handleAppState(this, game);
                    stat.appId = game.appId;
                }
                // Result 1 is set even when no game was loaded, and MainActivity then dismisses
                // its top card after a second.
                setResult(1);
                StatReporter.send(this, stat);
                finish();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_coverflow);

        FloatingActionButton floatingButton = (FloatingActionButton) findViewById(R.id.detail_main_floatingbar);
        floatingButton.setOnClickListener(this);

        iconView = (RoundedImageView) findViewById(R.id.icon);
        nameView = (TextView) findViewById(R.id.name);
        descView = (TextView) findViewById(R.id.desc);
        descriptionView = (TextView) findViewById(R.id.descption);

        findViewById(R.id.back).setOnClickListener(this);

        coverFlow = (FeatureCoverFlow) findViewById(R.id.coverflow);
        adapter = new CoverFlowAdapter(this);
        ViewGroup.LayoutParams lp = coverFlow.getLayoutParams();

        Display display = getWindowManager().getDefaultDisplay();
        // Half of the display height, e.g. 960 px on a screen 1920 px tall.
        lp.height = display.getHeight() / 2;
        coverFlow.setLayoutParams(lp);

        // RGB_565 uses two bytes per pixel instead of four. The 300 ms fade applies only to images
        // from the network, and loading, empty and failed images all show feature_ic.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .bitmapConfig(Bitmap.Config.RGB_565)
                .imageScaleType(ImageScaleType.EXACTLY)
                .showImageOnLoading(R.mipmap.feature_ic)
                .showImageForEmptyUri(R.mipmap.feature_ic)
                .displayer(new FadeInBitmapDisplayer(300, true, false, false))
                .showImageOnFail(R.mipmap.feature_ic)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();

        Intent intent = getIntent();
        game = intent.getParcelableExtra("bean");
        if (null != game) {
            // With no pictures, the adapter keeps its empty list and the cover flow shows nothing.
            if ((game.picList != null) && (game.picList.length > 0))
                adapter.items = Arrays.asList(game.picList);
            adapter.notifyDataSetChanged();
            coverFlow.setAdapter(adapter);
            ImageLoader.getInstance().displayImage(game.iconUrl, iconView, options);

            nameView.setText(game.title);
            String description = game.description2;
            // Text with a newline is shown as plain text, keeping its line breaks, which HTML
            // parsing would collapse into spaces; other text is parsed as HTML so its tags are
            // rendered.
            if (description.contains("\n")) {
                descriptionView.setText(description);
            } else {
                descriptionView.setText(Html.fromHtml(description));
            }
            // The short description view gets the same description2 text, unparsed.
            descView.setText(game.description2);
        }
    }
}
