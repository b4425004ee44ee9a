/*
 * Relays package install, update and removal broadcasts to a static list of PackageListener
 * objects, passing each the affected package name. The list is static, so every receiver instance
 * shares it; a listener added through addListener gets every later broadcast until removeListener
 * drops it.
 */
package com.lorronex.spiritgames.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public final class PackageChangeReceiver extends BroadcastReceiver {

	private static List listeners = new ArrayList(5);

	public static boolean addListener(PackageListener listener) {
		if (listeners == null) {
			listeners = new ArrayList();
		}

		// A listener already in the list, by equals, is not added again and the call returns
		// false.
		return !listeners.contains(listener) && listeners.add(listener);
	}

	public static boolean removeListener(PackageListener listener) {
		return listeners == null ? false : (listeners.contains(listener) ? listeners.remove(listener) : false);
	}

	@Override
	public final void onReceive(Context context, Intent intent) {
		final String packageName = intent.getData().getSchemeSpecificPart();

		// 覆盖安装时的卸载广播不通知
		if (TextUtils.equals(intent.getAction(), Intent.ACTION_PACKAGE_REMOVED)
				&& intent.getBooleanExtra("android.intent.extra.REPLACING", false)) {
			return;
		}

		if (listeners.size() > 0) {
			// Iterating over a copy lets a listener add or remove itself during its callback
			// without a ConcurrentModificationException.
			PackageListener[] pls = new PackageListener[listeners.size()];
			listeners.toArray(pls);
			for (PackageListener packageListener : pls) {
				if (packageListener != null) {
					packageListener.onPackageChanged(packageName);
				}
			}
		}
	}
}
