package com.umeng.update;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the update service: it logs the calls and never reports an update.
 */
public final class UmengUpdateAgent {
    public static void setChannel(String channel) {
        Log.i("UmengUpdateAgent", "channel " + channel);
    }

    /**
     * The library checks its server and may show an update prompt; no check or prompt happens
     * here.
     */
    public static void update(Context context) {
        Log.i("UmengUpdateAgent", "no update");
    }
}
