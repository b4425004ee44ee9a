/*
 * Handler bound to the notify thread's looper, so posted callbacks run there.
 */
package com.lorronex.download2;

import android.os.Handler;
import android.os.Looper;

final class NotifyThreadHandler extends Handler {
	final NotifyThread owner;

	NotifyThreadHandler(NotifyThread owner, Looper looper) {
		super(looper);
		this.owner = owner;
	}
}
