/*
 * Built on the main looper; any message, whatever its what value, dismisses the top card of
 * MainActivity's deck with argument 1.
 */
package com.lorronex.spiritgames.activity;

import android.os.Looper;
import android.os.Message;

import com.lorronex.spiritgames.storage.WeakMessageHandler;

final class SlideRefreshHandler extends WeakMessageHandler {
    public SlideRefreshHandler(MainActivity activity) {
        super(Looper.getMainLooper(), activity);
    }

    @Override
    public final void onMessage(Message message, Object target) {
        ((MainActivity) target).slidePanel.dismissTop(1);
    }
}
