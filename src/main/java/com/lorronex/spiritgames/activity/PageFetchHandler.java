/*
 * Handles the response to a next-page request. A page with items is appended to the deck and saved
 * as page_<currentPage>.json for offline use. A failed request falls back to the cached file for
 * the same page, and an empty page starts again from page 1.
 */
package com.lorronex.spiritgames.activity;

import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import com.lorronex.util.Logger;
import com.lorronex.util.NetworkUtils;
import com.lorronex.spiritgames.module.FeatureDataModule;
import com.lorronex.spiritgames.storage.ApiUrls;
import com.lorronex.spiritgames.storage.FileSaver;
import com.lorronex.spiritgames.storage.HttpHelper;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

final class PageFetchHandler extends TextHttpResponseHandler {
    final MainActivity activity;

    PageFetchHandler(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
        // If that cache file is missing, CachedPageCallback receives null and reloads page 1 from
        // the network, replacing the deck.
        this.activity.loadCachedPage();
    }

    @Override
    public final void onSuccess(int statusCode, Header[] headers, String responseString) {
        try {
            FeatureDataModule featureDataModule = new FeatureDataModule(new JSONObject(responseString));
            List appList = featureDataModule.appList;
            if ((appList != null) && (appList.size() > 0)) {
                this.activity.slidePanel.appendCards(appList);
                // The page is saved only after its cards are added, under the page number that was
                // requested.
                FileSaver.saveToFile(responseString, "page_" + this.activity.currentPage + ".json");
                return;
            }
            // An empty page wraps back to page 1, from the network when available, otherwise from
            // cache. An empty page 1 has nothing to wrap to, and is not asked for again.
            if (this.activity.currentPage == 1) {
                return;
            }
            this.activity.currentPage = 1;
            if (NetworkUtils.isNetworkAvailable(this.activity)) {
                RequestParams params = new RequestParams();
                params.put("tpl", "detail");
                params.put("page", activity.currentPage);
                HttpHelper.request(activity, ApiUrls.getNewAppUrl(), params, new PageFetchHandler(activity));
            } else {
                this.activity.loadCachedPage();
            }
        } catch (JSONException e) {
            // Malformed JSON is only logged; currentPage keeps its raised value, so the next
            // request asks for the page after it.
            Logger.printError(e);
        }
    }
}
