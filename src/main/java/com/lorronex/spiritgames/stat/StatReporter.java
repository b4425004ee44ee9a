/*
 * Sends one StatParams as a Umeng analytics event, with params.event as the event id and button,
 * page and appId as the BUTTON, PAGE and APPID attributes. A null context makes the call do
 * nothing.
 */
package com.lorronex.spiritgames.stat;

import android.content.Context;

import com.lorronex.util.Logger;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

public final class StatReporter {
    public static void send(final Context context, final StatParams params) {
        if (context != null) {
            Logger.error("StatParams = " + params);
            Map map = new HashMap();
            // params must not be null here. BUTTON is left out when unset, while PAGE and APPID go
            // in even when they are null.
            if (params.button != null) {
                map.put("BUTTON", params.button);
            }
            map.put("PAGE", params.page);
            map.put("APPID", params.appId);
            MobclickAgent.onEvent(context, params.event, map);
        }
    }

}
