/*
 * Callback that receives the package name of each relayed broadcast.
 */
package com.lorronex.spiritgames.receiver;

public abstract interface PackageListener {
	public abstract void onPackageChanged(final String packageName);
}
