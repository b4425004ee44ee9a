/*
 * Runnable that shows the download_error_reboot toast for its context. startDownload posts it to
 * the main looper.
 */
package com.lorronex.spiritgames.storage;

import android.content.Context;

import com.lorronex.spiritgames.R;

final class ShowRebootErrorTask implements Runnable {

	final Context context;

	ShowRebootErrorTask(Context context) {
		this.context = context;
	}

	@Override
	public final void run() {
		AppLauncher.showToast(context, R.string.download_error_reboot);
	}

}
