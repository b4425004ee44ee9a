/*
 * Delivers messages on the given looper to the subclass's onMessage, along with the weakly held
 * target.
 */
package com.lorronex.spiritgames.storage;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

/**
 * Holds its target weakly, so a pending message does not keep an activity alive; messages that
 * arrive after the target is gone are dropped.
 */
public abstract class WeakMessageHandler extends Handler {

    private final WeakReference targetRef;

    public WeakMessageHandler(final Looper looper, final Object target) {
        super(looper);
        this.targetRef = new WeakReference(target);
    }

    @Override
    public final void handleMessage(final Message msg) {
        // The weak reference is read once, so the target stays strongly reachable for the whole
        // onMessage call and cannot vanish partway through it.
        final Object target = targetRef.get();
        if (target != null) {
            onMessage(msg, target);
        }
    }

    public abstract void onMessage(Message message, Object target);
}
