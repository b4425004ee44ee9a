package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

import java.util.Map;

/**
 * Stand-in for the analytics service: each call is logged under the tag MobclickAgent and sent
 * nowhere.
 */
public final class MobclickAgent {
    public static void onPageStart(String page) {
        Log.i("MobclickAgent", "pageStart " + page);
    }

    public static void onPageEnd(String page) {
        Log.i("MobclickAgent", "pageEnd " + page);
    }

    /**
     * The library times a session from onResume to onPause; no session is kept here.
     */
    public static void onResume(Context context) {
        Log.i("MobclickAgent", "resume " + context.getClass().getSimpleName());
    }

    public static void onPause(Context context) {
        Log.i("MobclickAgent", "pause " + context.getClass().getSimpleName());
    }

    public static void onEvent(Context context, String eventId, Map map) {
        Log.i("MobclickAgent", "event " + eventId + " " + map);
    }
}
