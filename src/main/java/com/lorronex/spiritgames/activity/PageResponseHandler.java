/*
 * Handles a reload of page 1 by replacing the whole deck with the response and saving it as that
 * page's cache file. A failed request leaves the deck as it was.
 */
package com.lorronex.spiritgames.activity;

import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import com.lorronex.util.Logger;
import com.lorronex.spiritgames.module.FeatureDataModule;
import com.lorronex.spiritgames.storage.FileSaver;

import org.json.JSONException;
import org.json.JSONObject;

final class PageResponseHandler extends TextHttpResponseHandler {
    final MainActivity activity;

    PageResponseHandler(MainActivity act) {
        this.activity = act;
    }

    @Override
    public final void onFailure(int statusCode, Header[] headers, String responseString,
                                Throwable throwable) {
    }

    @Override
    public final void onSuccess(int statusCode, Header[] headers, String responseString) {
        try {
            FeatureDataModule module = new FeatureDataModule(new JSONObject(responseString));
            // An empty or missing list is neither shown nor saved, and the shown deck stays.
            if ((module.appList != null) && (module.appList.size() > 0)) {
                // Emptying the old list before the swap means any other holder of it, such as
                // CardSwitchListener's requestedItems, sees it empty, and the new object counts as
                // a new deck for paging.
                this.activity.items.clear();
                this.activity.items = module.appList;
                this.activity.slidePanel.setCards(this.activity.items);
                FileSaver.saveToFile(responseString, "page_" + this.activity.currentPage + ".json");
            }
        } catch (JSONException e) {
            Logger.printError(e);
        }
    }
}
