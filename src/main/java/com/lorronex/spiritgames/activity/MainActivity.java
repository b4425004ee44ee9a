/*
 * Hosts the swipeable deck of game cards and owns the state that the paging helpers share.
 * onCreate restores a saved "page_itemId" string from the "continue" preferences and loads that
 * page from cache. CachedPageCallback, PageFetchHandler and PageResponseHandler then fill the
 * deck, and CardSwitchListener reacts to swipes and taps. onDestroy writes the page and the last
 * card id back, so the next launch continues from there.
 */
package com.lorronex.spiritgames.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.TextUtils;

import com.lorronex.spiritgames.R;
import com.lorronex.spiritgames.storage.AppPaths;
import com.lorronex.spiritgames.storage.BitmapUtils;
import com.lorronex.spiritgames.storage.FileReadTask;
import com.lorronex.spiritgames.storage.ReadCallback;
import com.lorronex.spiritgames.view.CardSlidePanel;
import com.lorronex.spiritgames.view.CardSwitchCallback;
import com.lorronex.thread.BackgroundTask;
import com.umeng.update.UmengUpdateAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends BaseActivity {
    /**
     * Page used for the next request and for the cache file name page_<n>.json.
     */
    int currentPage = 1;
    String lastItemId;
    /**
     * The list behind the deck; helpers replace it wholesale, and CardSwitchListener compares it
     * by identity.
     */
    List items = new ArrayList();
    CardSlidePanel slidePanel;
    /**
     * True until the first cached read or reload has been handled.
     */
    boolean firstLoad = true;
    int savedIndex = 0;
    int pageOffset = 0;
    private CardSwitchCallback cardListener;

    /**
     * Reads page_<currentPage>.json from AppPaths.jsonDir in the background. A missing file, or a
     * directory of that name, calls the callback at once with null, which starts a network load of
     * page 1.
     */
    final void loadCachedPage() {
        final String fileName = "page_" + this.currentPage + ".json";
        final ReadCallback callback = new CachedPageCallback(this);
        File file = new File(AppPaths.jsonDir, fileName);
        if ((!file.exists()) || (file.isDirectory()))
            callback.onReadComplete(null);
        else
            BackgroundTask.run(new FileReadTask(file, callback), true);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == 1) {
            // Result 1 comes from a download tap on the detail screen; after 1000 ms the top card
            // is dismissed.
            new SlideRefreshHandler(this).sendEmptyMessageDelayed(1, 1000L);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UmengUpdateAgent.update(this);
        setContentView(R.layout.card_layout);
        slidePanel = (CardSlidePanel) findViewById(R.id.image_slide_panel);
        Bitmap bg = BitmapUtils.loadBitmap(this, R.mipmap.bg);
        BitmapDrawable drawable = new BitmapDrawable(bg);
        drawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        drawable.setDither(true);
        findViewById(R.id.bg).setBackgroundDrawable(drawable);
        this.cardListener = new CardSwitchListener(this);
        slidePanel.setCardSwitchListener(this.cardListener);
        String continueString = getSharedPreferences("continue", Context.MODE_PRIVATE).getString("content", "");
        // For example "3_abc" gives page 3 and item id "abc". The empty default splits to one
        // element, so the defaults stay, and an id that contains "_" keeps only its first part.
        String[] conts = continueString.split("_");
        if (conts.length > 1) {
            currentPage = Integer.valueOf(conts[0]);
            lastItemId = conts[1];
        }
        loadCachedPage();
    }

    @Override
    protected void onDestroy() {
        // A savedIndex above 5 stores the previous page, e.g. savedIndex 9 on page 3 saves
        // "2_<id>"; otherwise the current page is stored.
        if (Math.abs(this.savedIndex) > 5)
            this.savedIndex = (this.currentPage - 1);
        else
            this.savedIndex = this.currentPage;

        // Nothing is saved without a real last item id, including the literal text "null".
        if ((this.savedIndex >= 0) && (this.lastItemId != null) && (!TextUtils.equals(this.lastItemId, "null"))) {
            StringBuffer buffer = new StringBuffer();
            buffer.append(this.savedIndex).append("_").append(this.lastItemId);
            SharedPreferences.Editor editor = getSharedPreferences("continue", Context.MODE_PRIVATE).edit();
            editor.putString("content", buffer.toString());
            // commit writes at once, before the activity is torn down.
            editor.commit();
        }
        super.onDestroy();
    }
}
