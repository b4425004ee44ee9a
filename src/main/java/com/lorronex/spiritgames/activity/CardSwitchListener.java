/*
 * Reacts to the card deck's events. A click opens GameDetailActivity for that card, an action of
 * type 1 starts its download, and a page change records the position and loads the next page
 * before the deck runs out. The two request fields make each deck ask for a next page only once
 * until it grows or is replaced.
 */
package com.lorronex.spiritgames.activity;

import android.content.Intent;
import android.os.Parcelable;

import com.loopj.android.http.RequestParams;
import com.lorronex.download2.DownloadBean;
import com.lorronex.spiritgames.bean.GameInfo;
import com.lorronex.spiritgames.stat.StatParams;
import com.lorronex.spiritgames.stat.StatReporter;
import com.lorronex.spiritgames.storage.ApiUrls;
import com.lorronex.spiritgames.storage.AppLauncher;
import com.lorronex.spiritgames.storage.HttpHelper;
import com.lorronex.util.NetworkUtils;
import com.lorronex.spiritgames.view.CardSwitchCallback;

import java.util.List;

final class CardSwitchListener implements CardSwitchCallback {
    final MainActivity activity;
    // The deck, and its size, when the next page was last asked for.
    private List requestedItems;
    /**
     * A new deck object or a different size both count as a change, so an appended page lets the
     * next request through.
     */
    private int requestedSize;

    CardSwitchListener(MainActivity act) {
        this.activity = act;
    }

    @Override
    public final void onCardClicked(int i) {
        StatParams param = new StatParams();
        param.event = "CLICK_DETAIL";
        param.page = "FEATURED";
        param.button = "DETAIL";

        // A tap before the cards have loaded, or past the end of the list, only shows a toast and
        // sends no stat.
        if ((this.activity.items == null) || (this.activity.items.size() <= i)) {
            AppLauncher.showToastText(this.activity, "数据正在加载请稍后");
        } else {
            Intent intent = new Intent(this.activity, GameDetailActivity.class);
            intent.putExtra("bean", (Parcelable) this.activity.items.get(i));
            // Request code 125 is not checked; MainActivity.onActivityResult acts only on result
            // code 1, which GameDetailActivity sets after a download tap.
            this.activity.startActivityForResult(intent, 125);
            param.appId = ((GameInfo) this.activity.items.get(i)).appId;
            StatReporter.send(this.activity, param);
        }
    }

    @Override
    public final void onCardAction(int index, int actionType) {
        if ((actionType == 1) && (this.activity.items != null) && (this.activity.items.size() > index)) {
            // The same items are cast to Parcelable, GameInfo and DownloadBean, so each element
            // must be all three or a ClassCastException is thrown.
            AppLauncher.handleAppState(this.activity, (DownloadBean) this.activity.items.get(index));
            AppLauncher.showToastText(this.activity, "游戏已开始下载，请稍候进行安装操作");
        }
    }

    @Override
    public final void onCardPageChanged(int index, String itemId) {
        this.activity.lastItemId = itemId;
        // Position within a ten-card page, e.g. offset 6 at index 5 gives 11 % 10 = 1;
        // MainActivity.onDestroy compares it to 5 to choose the page it saves.
        this.activity.savedIndex = ((this.activity.pageOffset + index) % 10);
        // Load the next page once fewer than five cards remain, e.g. 10 items at index 6 leaves 4,
        // and only once for a deck until a page is added to it or it is replaced. Offline, the
        // next page comes from cache.
        if ((this.activity.items.size() - index < 5) && (this.activity.items.size() - index > 0)
                && ((this.activity.items != requestedItems) || (this.activity.items.size() != requestedSize))) {
            requestedItems = this.activity.items;
            requestedSize = this.activity.items.size();
            // The page number rises before the request, so the success or failure handler and the
            // cache file name both use the new page.
            this.activity.currentPage++;
            if (NetworkUtils.isNetworkAvailable(this.activity)) {
                RequestParams params = new RequestParams();
                params.put("tpl", "detail");
                params.put("page", this.activity.currentPage);
                HttpHelper.request(this.activity, ApiUrls.getNewAppUrl(), params, new PageFetchHandler(this.activity));
            } else {
                this.activity.loadCachedPage();
            }
        }
    }
}
