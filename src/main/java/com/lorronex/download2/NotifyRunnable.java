/*
 * Passes a DownloadHandler's pending notices to DownloadManager.dispatchToAll, clearing
 * notifyScheduled under the list's lock so the next scheduleNotify posts again.
 */
package com.lorronex.download2;

final class NotifyRunnable implements Runnable {

	final DownloadHandler owner;

	NotifyRunnable(DownloadHandler handler) {
		owner = handler;
	}

	@Override
	public final void run() {
		synchronized (owner.pendingNotices) {
			owner.notifyScheduled = false;
			if (owner.pendingNotices.size() > 0) {
				DownloadManager.dispatchToAll(owner.pendingNotices);
			}
		}
	}
}
