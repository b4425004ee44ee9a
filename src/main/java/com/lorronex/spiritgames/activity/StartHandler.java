/*
 * Runs on the main looper and, for message 500 only, opens MainActivity. It then finishes the
 * splash, so Back from the deck does not return to it.
 */
package com.lorronex.spiritgames.activity;

import android.content.Intent;
import android.os.Looper;
import android.os.Message;

import com.lorronex.spiritgames.storage.WeakMessageHandler;

final class StartHandler extends WeakMessageHandler {
    public StartHandler(StartActivity activity) {
        super(Looper.getMainLooper(), activity);
    }

    @Override
    public final void onMessage(Message message, Object target) {
        StartActivity activity = (StartActivity) target;
        switch (message.what) {
            case 500:
                activity.startActivity(new Intent(activity, MainActivity.class));
                activity.finish();
        }
    }
}
