/*
 * Holds one storage volume's path and its total and available sizes in KiB, as filled by
 * StorageUtils.
 */
package com.lorronex.spiritgames.storage;

final class ExternalStorageInfo {

	String volumePath;

	long totalSize;
	long availableSize;

	@Override
	public String toString() {
		return "ExternalStorageInfo [volumePath=" + volumePath + ", totalSize="
				+ totalSize + ", availableSize=" + availableSize + "]";
	}

}
