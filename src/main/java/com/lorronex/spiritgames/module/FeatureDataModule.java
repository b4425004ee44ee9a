/*
 * Turns a server response of the shape {"data":{"apps":[...]}} into a list of GameInfo objects,
 * one per array element and in array order.
 */
package com.lorronex.spiritgames.module;

import java.util.ArrayList;
import java.util.List;

import com.lorronex.spiritgames.bean.GameInfo;

import org.json.JSONArray;
import org.json.JSONObject;

public final class FeatureDataModule {

    public List appList;

    public FeatureDataModule(JSONObject jsonObject) {
        JSONObject dataObject = jsonObject.optJSONObject("data");
        if (dataObject != null) {
            JSONArray appsArray = dataObject.optJSONArray("apps");
            // appList stays null when "data" or "apps" is missing or the array is empty, so
            // readers must check for null rather than for an empty list.
            if (appsArray != null && appsArray.length() > 0) {
                appList = new ArrayList();
                for (int i = 0; i < appsArray.length(); i++) {
                    // A non-object element gives null here, and GameInfo(null) still adds a bean
                    // with no fields set.
                    JSONObject appObject = appsArray.optJSONObject(i);
                    GameInfo app = new GameInfo(appObject);
                    appList.add(app);
                }
            }
        }
    }

    @Override
    public final String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("FeatureDataModule [appsList=").append(appList).append("]");
        return builder.toString();
    }
}
