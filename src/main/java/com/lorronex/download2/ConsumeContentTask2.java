package com.lorronex.download2;

import cz.msebera.android.httpclient.HttpEntity;

import com.lorronex.util.Logger;

final class ConsumeContentTask2 implements Runnable {

	final DownloadThread3 holder;
	final HttpEntity entity;

	ConsumeContentTask2(DownloadThread3 holder1, HttpEntity httpEntity) {
		holder = holder1;
		entity = httpEntity;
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
