/*
 * Handles the cached page that MainActivity.loadCachedPage read, and decides how the card deck is
 * filled. On the first load it trims the cached page down to the card last viewed and shows what
 * is left; otherwise it appends the page. Where nothing usable remains, it asks the network for
 * page 1 with a replacing handler, or for the current page with an appending one. It reads and
 * writes MainActivity's shared fields: firstLoad, lastItemId, items, pageOffset, currentPage and
 * slidePanel.
 */
package com.lorronex.spiritgames.activity;

import android.text.TextUtils;

import com.loopj.android.http.RequestParams;
import com.lorronex.util.Logger;
import com.lorronex.spiritgames.bean.GameInfo;
import com.lorronex.spiritgames.module.FeatureDataModule;
import com.lorronex.spiritgames.storage.ApiUrls;
import com.lorronex.spiritgames.storage.HttpHelper;
import com.lorronex.spiritgames.storage.ReadCallback;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

final class CachedPageCallback implements ReadCallback {
    final MainActivity activity;

    CachedPageCallback(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onReadComplete(String json) {
        if (!TextUtils.isEmpty(json)) {
            try {
                FeatureDataModule module = new FeatureDataModule(new JSONObject(json));
                List list = module.appList;
                if (activity.firstLoad) {
                    if ((list != null) && (list.size() > 0)) {
                        if (activity.lastItemId != null) {
                            // drop cached items up to the one the user last viewed
                            int i = list.size();
                            // The loop runs the original size of times and always tests element 0.
                            // For example, 10 items whose sixth is the saved id lose five and keep
                            // five; if the id is never found, every item is removed and the list
                            // ends empty.
                            for (int j = 0; j < i; j++) {
                                GameInfo item = (GameInfo) list.get(0);
                                if ((item != null) && (item.appId.equals(this.activity.lastItemId)))
                                    break;

                                list.remove(0);
                            }
                        } else if (activity.items == null) {
                            activity.items = new ArrayList();
                        }

                        if (list.size() > 3) {
                            // pageOffset counts how many cards of a ten-card page are already
                            // gone, e.g. 4 left gives 6; CardSwitchListener adds it to the card
                            // index to get savedIndex.
                            activity.pageOffset = (10 - list.size());
                            activity.items = list;
                            activity.slidePanel.setCards(list);
                        } else if ((list.size() <= 0) || (list.size() >= 4)) {
                            activity.currentPage = 1;
                            RequestParams params = new RequestParams();
                            params.put("tpl", "detail");
                            params.put("page", activity.currentPage);
                            HttpHelper.request(activity, ApiUrls.getNewAppUrl(), params, new PageResponseHandler(activity));
                        } else {
                            activity.pageOffset = (10 - list.size());
                            activity.items = list;
                            // setCards has the listener load the next page: fewer than five are left.
                            activity.slidePanel.setCards(list);
                        }
                    } else {
                        activity.currentPage = 1;
                        RequestParams params = new RequestParams();
                        params.put("tpl", "detail");
                        params.put("page", activity.currentPage);
                        HttpHelper.request(activity, ApiUrls.getNewAppUrl(), params, new PageResponseHandler(activity));
                    }
                    // Cleared after the first read, so later cache reads take the append branch
                    // below.
                    activity.firstLoad = false;
                } else if ((list != null) && (list.size() > 0)) {
                    // A later cache read, used when offline or after a failed fetch, adds its
                    // cards to the deck instead of replacing it.
                    activity.slidePanel.appendCards(list);
                } else {
                    RequestParams params = new RequestParams();
                    params.put("tpl", "detail");
                    params.put("page", activity.currentPage);
                    // With no cached cards for this page, the same page is fetched, and
                    // PageFetchHandler appends it or wraps back to page 1 if it is empty.
                    HttpHelper.request(activity, ApiUrls.getNewAppUrl(), params, new PageFetchHandler(activity));
                }
            } catch (JSONException e) {
                Logger.printError(e);
                // A corrupt cache is read as a missing one: page 1 comes from the network.
                onReadComplete(null);
            }
        } else {
            // Empty or missing cache restarts from page 1 with a replacing handler; a first load
            // ends here too, so later reads only append.
            activity.firstLoad = false;
            activity.currentPage = 1;
            RequestParams params = new RequestParams();
            params.put("tpl", "detail");
            params.put("page", activity.currentPage);
            HttpHelper.request(activity, ApiUrls.getNewAppUrl(), params, new PageResponseHandler(activity));
        }
    }
}
