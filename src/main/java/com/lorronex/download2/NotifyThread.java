/*
 * Looper thread whose start() also creates the owner's notify handler, because getLooper waits
 * until the started thread's looper is ready.
 */
package com.lorronex.download2;

import android.os.HandlerThread;

final class NotifyThread extends HandlerThread {

	final DownloadHandler owner;

	public NotifyThread(DownloadHandler handler, String name) {
		super(name);
		owner = handler;
	}
	
    @Override
    public final synchronized void start() {
    	super.start();
		owner.notifyHandler = new NotifyThreadHandler(this, getLooper());
    }
}
