/*
 * Holds one download task's metadata and progress. Its setters clean file names, save paths and
 * titles, and they cache formatted size text next to the raw byte counts. Identity comes from
 * getKey, which joins type and appId, so equals and hashCode treat two beans for the same typed
 * app as one task whatever their progress. Instances travel as Parcelable, and the constructor
 * taking a Parcel must read fields in exactly the order writeToParcel writes them. hasEnoughSpace
 * checks whether the save location has room for the file plus a fixed margin.
 */
package com.lorronex.download2;

import android.os.Parcel;
import android.os.Parcelable;
import android.os.StatFs;
import android.text.TextUtils;

import java.io.File;

public class DownloadBean implements Parcelable {
	public int					id;
	public String				url;
	public String				fileName;
	public String				savePath;
	public String				title;
	/**
	 * Volatile so that a state change made on one thread is seen by other threads without locking;
	 * setStateFlags may OR extra bits into it.
	 */
	public volatile int			state;
	public long					startTime;
	/**
	 * Volatile for the same reason as state; setDownloadedBytes also refreshes downloadedSizeText
	 * when it stores a new count.
	 */
	public volatile long		downloadedBytes;
	public long					size;
	public int					type;
	/**
	 * 任务优先级 {@link NetworkType}
	 */
	NetworkType					priority;
	public String				packageName;
	public String				versionName;
	public String				iconUrl;
	private String				remark;

	public String				version;

	/**
	 * Cache of the last value built by getKey; it is also carried through the parcel.
	 */
	private String				key;
	public String				appId;
	public int					speed;
	private String				downloadedSizeText;
	public String				totalSizeText;
	private int					errorCode;
	public int					retryCount;
	private String				thumbnailUrl;
	long						lastModified;
	public int					rating;
	public int					downloadCount;
	public int					versionCode;
	public String				developer;
	public String				category;
	public String				md5;
	public String				description;

	public String				screenshotUrl;
	public int					minSdk;
	public int					sortOrder;
	public int					flags;

	public DownloadBean() {
		/* do nothing */
	}

	/**
	 * Used only by copy; it runs fileName through stripIllegalChars again, which leaves an
	 * already-clean name unchanged.
	 */
	private DownloadBean(final int id, final String url,
			final String fileName, final String savePath, final String title,
			final int state, final long startTime, final long downloadedBytes,
			final long size, final int type, final String appId,
			final NetworkType priority, final String packageName,
			final String versionName, final String md5, final String iconUrl,
			final String screenshotUrl, final String description,
			final String developer, final String category, final int rating,
			final int downloadCount, final int versionCode, final int minSdk,
			int flags, int sortOrder, int speed,
			String downloadedSizeText, String totalSizeText, int errorCode,
			int retryCount, String thumbnailUrl, String remark,
			long lastModified, String version) {
		this.id = id;
		this.url = url;
		this.fileName = stripIllegalChars(fileName);
		this.savePath = savePath;
		this.title = title;
		this.state = state;
		this.startTime = startTime;
		this.downloadedBytes = downloadedBytes;
		this.size = size;
		this.type = type;
		this.appId = appId;
		this.priority = priority;
		this.packageName = packageName;
		this.versionName = versionName;
		this.md5 = md5;
		this.iconUrl = iconUrl;
		this.screenshotUrl = screenshotUrl;
		this.description = description;
		this.developer = developer;
		this.category = category;
		this.rating = rating;
		this.downloadCount = downloadCount;
		this.versionCode = versionCode;
		this.minSdk = minSdk;
		this.flags = flags;
		this.sortOrder = sortOrder;
		this.speed = speed;
		this.downloadedSizeText = downloadedSizeText;
		this.totalSizeText = totalSizeText;
		this.errorCode = errorCode;
		this.retryCount = retryCount;
		this.thumbnailUrl = thumbnailUrl;
		this.remark = remark;
		this.lastModified = lastModified;
		this.version = version;
	}

	/**
	 * Builds a field-for-field copy through the private constructor; object fields share
	 * references with this bean, and key stays unset until getKey rebuilds it.
	 */
	public final DownloadBean copy() {
		return new DownloadBean(id, url, fileName, savePath, title, state,
				startTime, downloadedBytes, size, type, appId, priority,
				packageName, versionName, md5, iconUrl, screenshotUrl,
				description, developer, category, rating, downloadCount,
				versionCode, minSdk, flags, sortOrder,

				speed, downloadedSizeText, totalSizeText, errorCode,
				retryCount, thumbnailUrl, remark, lastModified, version);
	}

	/**
	 * Maps a numeric code from a parcel or caller to a NetworkType through fromCode; getPriority
	 * and getPriorityValue fall back to normal when the stored priority is null.
	 */
	public final void setPriority(int priority) {
		this.priority = NetworkType.fromCode(priority);
	}

	public final void setSize(long size) {
		this.size = size;
		this.totalSizeText = FileUtils.formatSize(size);
	}

	public final void setState(TaskState state) {
		this.state = state.value;
	}

	/**
	 * Stores the state value with flag bits ORed in, so for example a value of 2 with flag 16
	 * stores 18; a later setState clears any such bits.
	 */
	public final void setStateFlags(TaskState state, int flag) {
		this.state = state.value | flag;
	}

	public final void setFileName(String fileName) {
		this.fileName = stripIllegalChars(fileName);
	}

	/**
	 * Removes every question mark, colon and double quote, so "a:b?.apk" becomes "ab.apk"; null
	 * passes through unchanged.
	 */
	private static String stripIllegalChars(String fileName) {
		return fileName != null ? fileName.replace("?", "").replace(":", "")
				.replace("\"", "") : fileName;
	}

	public final NetworkType getPriority() {
		return priority == null ? NetworkType.normal : priority;
	}

	public final void setDownloadedBytes(long downloadedBytes) {
		this.downloadedBytes = downloadedBytes;
		this.downloadedSizeText = FileUtils.formatSize(downloadedBytes);
	}

	/**
	 * Collapses double slashes in one left-to-right pass, so "/sdcard//dl/" becomes "/sdcard/dl/";
	 * null or empty paths are stored as given.
	 */
	public final void setSavePath(String savePath) {
		if (!TextUtils.isEmpty(savePath)) {
			savePath = savePath.replaceAll("//", "/");
		}
		this.savePath = savePath;
	}

	public final int getPriorityValue() {
		return priority == null ? NetworkType.normal.value : priority.value;
	}

	/**
	 * Drops non-breaking spaces before trim, because trim only removes characters up to U+0020 and
	 * would leave them in place.
	 */
	public final void setTitle(String title) {
		if (!TextUtils.isEmpty(title)) {
			title = title.replaceAll("\u00a0", "").trim();
		}
		this.title = title;
	}

	/**
	 * Formats size lazily on first use and caches the text, so a later direct write to size is not
	 * shown until setSize runs or totalSizeText is emptied.
	 */
	public final String getTotalSizeText() {
		if (TextUtils.isEmpty(totalSizeText)) {
			totalSizeText = FileUtils.formatSize(size);
		}
		return totalSizeText;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Rebuilds and caches the key on every call from the current type and appId, so type 1 with
	 * appId "42" gives "1_42" and a null appId gives "1_null".
	 */
	public final String getKey() {
		key = type + "_" + appId;
		return key;
	}

	/**
	 * Two beans are equal when their keys match, so progress, state and paths take no part;
	 * hashCode uses the same key to stay consistent with this.
	 */
	@Override
	public boolean equals(Object o) {
		if (o instanceof DownloadBean && !TextUtils.isEmpty(getKey())) {
			DownloadBean other = (DownloadBean) o;
			return getKey().equals(other.getKey());
		}
		return false;
	}

	// 磁盘空间检测

	public final boolean hasEnoughSpace() {
		// Any failure, including a null savePath or a path with no parent directory, makes this
		// return false.
		try {
			File file = new File(savePath);
			// A savePath that is not an existing directory is checked through its parent
			// directory.
			if (!file.isDirectory()) {
				file = file.getParentFile();
			}
			// Needs 5 MiB of headroom on top of the file size, so a 10,000,000 byte file needs
			// 5,242,880 + 10,000,000 = 15,242,880 free bytes.
			long needSize = (5 * 1024 * 1024) + size;
			if (!file.exists()) {
				// Creates the directory first so that StatFs has an existing path to query.
				file.mkdirs();
			}
			long avSize = availableBytes(file);
			// availableBytes returns -1 on failure, which is below the need for any non-negative
			// size, so that case also yields false.
			return avSize >= needSize;
		} catch (Exception e) {
			return false;
		}
	}

	@SuppressWarnings("deprecation")
	private static long availableBytes(final File file) {
		try {
			final StatFs stat = new StatFs(file.getPath());
			// Multiplies the available block count by the block size in long arithmetic so large
			// volumes do not overflow int; these are the deprecated int forms of StatFs, hence the
			// suppressed warning.
			return ((long) stat.getAvailableBlocks()) * stat.getBlockSize();
		} catch (final Exception e) {
			/* do nothing */
		}
		return -1;
	}

	@Override
	public int hashCode() {
		return getKey().hashCode();
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("BaseDownloadBean [appid=");
		builder.append(appId);
		builder.append(", downloadState=");
		builder.append(state);
		builder.append(", filename=");
		builder.append(fileName);
		builder.append(", name=");
		builder.append(title);
		builder.append("]");
		return builder.toString();
	}

	public static final Parcelable.Creator CREATOR = new TaskCreator();

	@Override
	public void writeToParcel(Parcel p, int arg1) {
		p.writeInt(this.id);
		p.writeString(this.appId);
		p.writeLong(this.size);
		p.writeLong(this.startTime);
		p.writeLong(this.downloadedBytes);
		p.writeString(this.downloadedSizeText);
		p.writeInt(this.state);
		// Writes the priority as its numeric value with normal as the fallback, so a null priority
		// still parcels.
		p.writeInt(this.getPriorityValue());
		p.writeString(this.url);
		p.writeString(this.fileName);
		p.writeString(this.savePath);
		p.writeInt(this.type);
		p.writeString(this.version);
		p.writeString(this.title);
		p.writeString(this.totalSizeText);
		p.writeInt(this.speed);
		p.writeString(this.key);
		p.writeInt(this.errorCode);
		p.writeInt(this.retryCount);
		p.writeLong(this.lastModified);
		p.writeString(this.thumbnailUrl);
		p.writeString(this.remark);
		p.writeInt(this.rating);
		p.writeInt(this.downloadCount);
		p.writeInt(this.versionCode);
		p.writeInt(this.minSdk);
		p.writeInt(this.flags);
		p.writeInt(this.sortOrder);
		p.writeInt(this.flags);
		p.writeInt(this.sortOrder);
		p.writeString(this.packageName);
		p.writeString(this.versionName);
		p.writeString(this.md5);
		p.writeString(this.iconUrl);
		p.writeString(this.screenshotUrl);
		p.writeString(this.description);
		p.writeString(this.developer);
		p.writeString(this.category);
	}

	/**
	 * Reads fields in writeToParcel's order; fileName and savePath are assigned directly without
	 * the cleaning setters, and key is restored from the parcel although getKey recomputes it.
	 */
	public DownloadBean(Parcel p) {
		this.id = p.readInt();
		this.appId = p.readString();
		this.size = p.readLong();
		this.startTime = p.readLong();
		this.downloadedBytes = p.readLong();
		this.downloadedSizeText = p.readString();
		this.state = p.readInt();
		this.setPriority(p.readInt());
		this.url = p.readString();
		this.fileName = p.readString();
		this.savePath = p.readString();
		this.type = p.readInt();
		this.version = p.readString();
		this.title = p.readString();
		this.totalSizeText = p.readString();
		this.speed = p.readInt();
		this.key = p.readString();
		this.errorCode = p.readInt();
		this.retryCount = p.readInt();
		this.lastModified = p.readLong();
		this.thumbnailUrl = p.readString();
		this.remark = p.readString();
		this.rating = p.readInt();
		this.downloadCount = p.readInt();
		this.versionCode = p.readInt();
		this.minSdk = p.readInt();
		this.flags = p.readInt();
		this.sortOrder = p.readInt();
		this.flags = p.readInt();
		this.sortOrder = p.readInt();
		this.packageName = p.readString();
		this.versionName = p.readString();
		this.md5 = p.readString();
		this.iconUrl = p.readString();
		this.screenshotUrl = p.readString();
		this.description = p.readString();
		this.developer = p.readString();
		this.category = p.readString();
	}
}
