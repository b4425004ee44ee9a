package com.umeng.analytics;

import android.util.Log;

/**
 * Stand-in for the analytics service's configuration: it logs the channel.
 */
public final class AnalyticsConfig {
    /**
     * The library keeps this channel for the reports it sends; here it is not stored.
     */
    public static void setChannel(String channel) {
        Log.i("MobclickAgent", "channel " + channel);
    }
}
