/*
 * Runnable that shows the storagefull_info message, through ToastCallback.showMessageId when the
 * context implements it and as a long Toast otherwise.
 */
package com.lorronex.spiritgames.storage;

import android.content.Context;
import android.widget.Toast;

import com.lorronex.spiritgames.R;
import com.lorronex.spiritgames.activity.LorronexApplication;

final class StorageFullNotifier implements Runnable {

	final Context context;

	StorageFullNotifier(Context context) {
		this.context = context;
	}

	@Override
	public void run() {

		Context target = context;
		// A null context falls back to the application instance.
		if (target == null) {
			target = LorronexApplication.getInstance();
		}
		if (target instanceof ToastCallback) {
			((ToastCallback) target).showMessageId(R.string.storagefull_info);
		} else {
			Toast.makeText(target, R.string.storagefull_info,
					Toast.LENGTH_LONG).show();
		}
	}

}
