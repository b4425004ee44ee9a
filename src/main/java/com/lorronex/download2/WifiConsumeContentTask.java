/*
 * Runnable that drains an http response entity away from the download thread; WifiDownloadThread
 * queues it from its finally block, and any consumption error is logged and not rethrown.
 */
package com.lorronex.download2;

import com.lorronex.util.Logger;

import cz.msebera.android.httpclient.HttpEntity;

final class WifiConsumeContentTask implements Runnable {
    final WifiDownloadThread owner;
    final HttpEntity entity;

    WifiConsumeContentTask(WifiDownloadThread owner, HttpEntity entity) {
        this.owner = owner;
        this.entity = entity;
    }

    @Override
    public final void run() {
        try {
            entity.consumeContent();
        } catch (Exception e) {
            Logger.printError(e);
        }
    }
}
