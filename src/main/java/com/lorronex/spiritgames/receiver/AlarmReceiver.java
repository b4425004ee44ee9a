/*
 * Reacts to a single broadcast action. Only an exact match starts work, which is a PageLoader
 * built from this receiver and the context and handed to BackgroundTask; every other action is
 * ignored.
 */
package com.lorronex.spiritgames.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.lorronex.thread.BackgroundTask;

/**
 * 每天凌晨的缓存数据广播: loads the pages into the cache off the main thread.
 */
public final class AlarmReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(Context context, Intent intent) {
        // TextUtils.equals gives false for a null action, so an intent without an action does
        // nothing.
        if (TextUtils.equals(intent.getAction(), "com.lorronex.spirit.broadcast.cachedata")) {
            BackgroundTask.run(new PageLoader(this, context), true);
        }
    }
}
