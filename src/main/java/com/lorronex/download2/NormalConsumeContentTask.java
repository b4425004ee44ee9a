/*
 * Wraps a response entity so that NormalDownloadThread's finally block can hand its draining to a
 * background runner instead of consuming it on the download thread.
 */
package com.lorronex.download2;

import cz.msebera.android.httpclient.HttpEntity;

import com.lorronex.util.Logger;

final class NormalConsumeContentTask implements Runnable {

	final NormalDownloadThread holder;
	final HttpEntity entity;

	NormalConsumeContentTask(NormalDownloadThread holder, HttpEntity entity) {
		this.holder = holder;
		this.entity = entity;
	}

	/**
	 * Drains the entity on whichever thread runs this; failures are only logged, never rethrown.
	 */
	@Override
	public final void run() {
		try {
			entity.consumeContent();
		} catch (Exception e) {
			Logger.printError(e);
		}
	}
}
