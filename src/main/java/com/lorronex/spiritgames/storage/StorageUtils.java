/*
 * Finds writable storage volumes and derives the app's folders from them. getStorageVolumes maps
 * keys such as sdCard, externalSdCard and emulatedsdCard to volume info, using the primary
 * external directory, dev_mount lines in /system/etc/vold.fstab, and StorageManager's
 * getVolumePaths called by reflection. A later source can overwrite an earlier key, and a final
 * pass drops any volume where a test folder cannot be created. The directory helpers sort the
 * volumes with DescendingSizeComparator and take the first. If there are none they fall back to
 * mounted primary storage or the internal files directory.
 */
package com.lorronex.spiritgames.storage;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.os.storage.StorageManager;
import android.text.TextUtils;

import com.lorronex.util.Logger;
import com.lorronex.spiritgames.activity.LorronexApplication;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * StorageUtils.java get dir of sdcard avaible for app
 *
 */
public final class StorageUtils {

	/**
	 * @return the path of downloads directory
	 */
	public static String getDownloadDirectory() {
		// Uses the internal files directory, with a trailing separator.
		final String sdPath;
		sdPath = LorronexApplication.getInstance()
				.getFilesDir().getAbsolutePath();
		return sdPath + "/";
	}

    /**
     * Uses the first volume after DescendingSizeComparator sorting, otherwise mounted primary
     * storage, with "/shenyou" appended; "" when there is neither.
     */
    public static String getShenyouDirectory(Context context){
        final String sdPath;
        final Collection<ExternalStorageInfo> storageInfos = getStorageVolumes(context).values();
        final ArrayList<ExternalStorageInfo> infos = new ArrayList<ExternalStorageInfo>(storageInfos);
        if (storageInfos.size() > 0) {

            Collections.sort(infos, new DescendingSizeComparator());
            sdPath = infos.get(0).volumePath;
        } else if (TextUtils.equals(Environment.getExternalStorageState(),
                Environment.MEDIA_MOUNTED)) {
            sdPath = Environment.getExternalStorageDirectory().getAbsolutePath();
        } else {
            sdPath = "";
        }

        return TextUtils.isEmpty(sdPath) ? "" : sdPath + "/shenyou";

    }

	@SuppressLint("NewApi")
	private static boolean isEmulatedStorage(ExternalStorageInfo info) {
		// Before Honeycomb no volume counts as emulated.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			File file = android.os.Environment.getDataDirectory();
			StatFs stat = new StatFs(file.getPath());
			long blockSize = stat.getBlockSize();
			long blockCount = stat.getBlockCount();
			// This is the data partition's size in KiB. A volume of exactly that total, on a
			// device that reports emulated external storage, is taken as the emulated one.
			long totalSize = blockCount * blockSize / 1024;
			return Environment.isExternalStorageEmulated()
					&& info.totalSize == totalSize;
		} else {
			return false;
		}

	}

	/**
	 * @return the app directory; must be called after the
	 * application has been initialized.
	 */
	public static String getAppDirectory() {
		final String sdPath;
		sdPath = getShenyouDirectory(LorronexApplication.getInstance());
		// With no external volume, app files go to the internal files directory instead of
		// <volume>/shenyou/app/.
		if (TextUtils.isEmpty(sdPath)) {
			return getDownloadDirectory();
		}
		return sdPath + "/app/";
	}

	/**
	 * Another folder for files of that type when savePath cannot be made: the same folder on the
	 * storage volumes, most free first, that is not savePath and exists or can be made; "" when
	 * there is none.
	 */
	public static String findSavePath(Context context, int type, String savePath) {
		// Type 111 uses the app subfolder. Every other type uses the base folder.
		final String folder = type == 111 ? "/shenyou/app/" : "/shenyou/";
		final ArrayList<ExternalStorageInfo> infos = new ArrayList<ExternalStorageInfo>(
				getStorageVolumes(context).values());
		Collections.sort(infos, new DescendingSizeComparator());
		for (ExternalStorageInfo info : infos) {
			final File dir = new File(info.volumePath + folder);
			// File.equals compares paths, and File drops a trailing separator, so a savePath of
			// "/x/shenyou/app/" matches the candidate "/x/shenyou/app" and is skipped.
			if (!dir.equals(new File(savePath)) && (dir.exists() || dir.mkdirs())) {
				// The result ends with a separator so callers can append a file name.
				return dir.getPath() + "/";
			}
		}
		return "";
	}

	/**
	 * get all available external storage info
	 */

	@SuppressLint("NewApi")
	static Map<String, ExternalStorageInfo> getStorageVolumes(Context context) {
		Map<String, ExternalStorageInfo> rets = new HashMap<String, ExternalStorageInfo>();
		ExternalStorageInfo info = new ExternalStorageInfo();
		try {
			String defaultExternalStorage = android.os.Environment
					.getExternalStorageDirectory().getPath();

			StatFs stat = new StatFs(defaultExternalStorage);
			info.volumePath = defaultExternalStorage;
			// Casting before multiplying keeps the byte count in long: 4096-byte blocks times
			// 1,000,000 blocks is 4,096,000,000, beyond int's 2,147,483,647. Dividing by 1024
			// gives KiB.
			info.totalSize = ((long) stat.getBlockSize() * (long) stat
					.getBlockCount()) / 1024;
			info.availableSize = ((long) stat.getBlockSize() * (long) stat
					.getAvailableBlocks()) / 1024;
			// A volume reporting zero total size is not added.
			if (info.totalSize != 0) {
				if (isEmulatedStorage(info)) {
					rets.put("emulatedsdCard", info);
				} else {
					rets.put("sdCard", info);
				}
			}
			// get devices info from /system/etc/vold.fstab
			String path = "/system/etc/vold.fstab";
			File file = new File(path);
			if (file.exists()) {
				try {
					BufferedReader reader = new BufferedReader(new FileReader(
							file));
					String line = null;
					String tail_line = null;
					while ((line = reader.readLine()) != null) {
						// Lines read "dev_mount <label> <mount point> ..." split on single spaces,
						// and only the labels sdcard2 and ext_card count. The last such line wins,
						// e.g. "dev_mount sdcard2 /mnt/sdcard2 auto" gives /mnt/sdcard2.
						if (line.startsWith("dev_mount")) {
							String[] toks = line.split(" ");
							if (toks != null && toks.length >= 3) {
								if (toks[1].equals("sdcard2")
										|| toks[1].equals("ext_card")) {
									String mount_point = toks[2];
									// A "::" marker inside the mount point is removed.
									if (mount_point.contains("::")) {
										tail_line = mount_point.replace(
												"::", "");
									} else {
										tail_line = mount_point;
									}
								}
							}
						}
					}
					if (reader != null) {
						reader.close();
					}
					if (tail_line != null) {
						// The fstab volume is added only when it differs from the primary path,
						// has nonzero size and is writable.
						if (!defaultExternalStorage.trim().equals(
								tail_line.trim())) {

							StatFs stat1 = new StatFs(tail_line);
							ExternalStorageInfo info1 = new ExternalStorageInfo();
							info1.volumePath = tail_line;
							info1.totalSize = ((long) stat1.getBlockSize() * (long) stat1
									.getBlockCount()) / 1024;
							info1.availableSize = ((long) stat1.getBlockSize() * (long) stat1
									.getAvailableBlocks()) / 1024;

							File sdDir = new File(tail_line);
							if (info1.totalSize != 0 && sdDir.canWrite()) {
								Logger.debug("sdcard:" + tail_line);
								if (isEmulatedStorage(info1)) {
									rets.put("emulatedsdCard", info1);
								} else {
									rets.put("externalSdCard", info1);
								}
							}
						}
					}
				} catch (Exception e) {
					Logger.printError(e);
				}
			}
		} catch (Exception e) {
			Logger.printError(e);
		}
		// get sd info from StorageManager

		try {
			StorageManager mStorageManager = (StorageManager) context
					.getSystemService(Context.STORAGE_SERVICE);
			Method getVolumePaths;
			String[] paths = null;
            final Class<?> storageManager = mStorageManager
                    .getClass();
            getVolumePaths = storageManager
                    .getMethod("getVolumePaths");
            // getVolumePaths is not public API, so it is found by reflection. If it is missing,
            // the exception is logged and this pass is skipped.
            paths = (String[]) getVolumePaths.invoke(mStorageManager);
			if (paths != null) {
				int count = paths.length;
				for (int i = 0; i < count; i++) {
					String path = paths[i];
					if (path != null) {
						// StatFs throws IllegalArgumentException for a path it cannot read. That
						// is caught below and ends this loop, keeping volumes already added.
						StatFs stat2 = new StatFs(path);
						ExternalStorageInfo info2 = new ExternalStorageInfo();
						info2.volumePath = path;
						info2.totalSize = ((long) stat2.getBlockSize() * (long) stat2
								.getBlockCount()) / 1024;
						info2.availableSize = ((long) stat2.getBlockSize() * (long) stat2
								.getAvailableBlocks()) / 1024;

						File sdDir = new File(path);
						boolean write = sdDir.canWrite();

						// Paths already stored as sdCard or externalSdCard are not added again.
						if (write
								&& (rets.get("sdCard") == null || !rets
										.get("sdCard").volumePath.equals(info2.volumePath))
								&& (rets.get("externalSdCard") == null || !rets
										.get("externalSdCard").volumePath
										.equals(info2.volumePath))) {

							if (info2.totalSize != 0) {
								Logger.debug("======file:"
										+ path);
								// Position picks the key: index 0 gives sdCard, 1 gives
								// externalSdCard, and later ones get sdCard_ plus the current map
								// size, e.g. sdCard_2 when two entries exist. Any emulated volume
								// replaces the single emulatedsdCard entry.
								if (i == 0) {
									if (isEmulatedStorage(info2)) {
										rets.put("emulatedsdCard", info2);
									} else {
										rets.put("sdCard", info2);
									}
								} else if (i == 1) {
									if (isEmulatedStorage(info2)) {
										rets.put("emulatedsdCard", info2);
									} else {
										rets.put("externalSdCard", info2);
									}
								} else {
									if (isEmulatedStorage(info2)) {
										rets.put("emulatedsdCard", info2);
									} else {
										rets.put("sdCard_" + rets.size(), info2);
									}

								}
							}
						}
					}
				}
			}
		} catch (IllegalArgumentException e) {
			Logger.printError(e);
		} catch (IllegalAccessException e) {
			Logger.printError(e);
		} catch (InvocationTargetException e) {
			Logger.printError(e);
		} catch (NoSuchMethodException e) {
			Logger.printError(e);
		}
		// if the path is not allowed to create folder,not add.
		List<String> removes = new ArrayList<String>();
		Iterator<Map.Entry<String, ExternalStorageInfo>> it = rets.entrySet()
				.iterator();
		while (it.hasNext()) {
			Map.Entry<String, ExternalStorageInfo> entry = it.next();
			ExternalStorageInfo storageInfo = entry.getValue();
			// nanoTime gives the test folder a name unlikely to exist already. If it does exist,
			// the entry is kept without testing.
			File file = new File(storageInfo.volumePath + "/test"
					+ System.nanoTime());
			if (!file.exists()) {
				if (file.mkdirs()) {
					file.delete();
				} else {
					removes.add(entry.getKey());
				}
			}
		}
		for (int i = 0; i < removes.size(); i++) {
			rets.remove(removes.get(i));
		}
		return rets;
	}

}
