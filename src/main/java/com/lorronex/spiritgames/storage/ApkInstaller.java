/*
 * Static helpers for passing downloaded APKs to the system installer, reading an archive's icon,
 * deleting a file and queueing a download. openApkFile checks free internal space against the
 * archive's size, then either posts a StorageFullNotifier to the current activity's main thread or
 * fires an ACTION_VIEW intent with the package-archive MIME type. startDownload fills in a default
 * folder and file name for type 111 entries. If the folder cannot be made it tries
 * StorageUtils.findSavePath, and it hands the entry to the DownloadManager handler as a Message.
 */
package com.lorronex.spiritgames.storage;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.lorronex.download.DownloadDao;
import com.lorronex.download2.DownloadBean;
import com.lorronex.download2.DownloadManager;
import com.lorronex.download2.TaskState;
import com.lorronex.util.DeviceUtils;
import com.lorronex.util.Logger;
import com.lorronex.util.NetworkUtils;
import com.lorronex.util.PackageUtils;
import com.lorronex.spiritgames.R;
import com.lorronex.spiritgames.activity.LorronexApplication;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

/**
 * <code><pre>
  * class name: ApkInstaller
  * class description:apk安装相关
  * </pre></code>
  */
public final class ApkInstaller {

    public static void openApkFile(final Context context, final String path,
                                   final String name) {

        final File file = new File(path, name);
        // Required space is 2.5 times the archive length: a 40,000,000-byte file gives
        // 100,000,000, which must not exceed what getAvailableSpace reports for the files
        // directory, or the storage-full message replaces the install.
        float fileSizePlus = file.length() * 2.5F;
        // A missing file has length 0 and fails exists(), so it skips the space check and still
        // reaches the installer branch.
        if (file.exists() && fileSizePlus > DeviceUtils
                .getAvailableSpace(context
                        .getFilesDir())) {

            final Activity activity = ActivityTracker
                    .getCurrentActivity();
            // The message is posted only when an activity is tracked. With none, nothing is shown
            // and no install starts.
            if (activity != null) {
                new Handler(activity.getMainLooper()).post(
                        new StorageFullNotifier(context));
            }
        } else {

            try {
                final Intent intent = new Intent("android.intent.action.VIEW");
                // NEW_TASK is required when the activity is started from a non-Activity context
                // such as the application.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setAction(Intent.ACTION_VIEW);
                intent.putExtra(path, name);
                Uri uriForFile;
                // Path and name are joined without a separator, so path must end with one, as
                // every save path set in startDownload does.
                uriForFile = Uri.parse("file://" + path + name);
                intent.setDataAndType(uriForFile,
                        "application/vnd.android.package-archive");
                // From an Activity the installer is started for a result with request code 125.
                // Other contexts start it without one.
                if (context instanceof Activity) {
                    ((Activity) context).startActivityForResult(intent,
                            125);
                } else {
                    context.startActivity(intent);
                }
            } catch (final Exception e) {
                Logger.printError(e);
            }
        }
    }

    /**
     * Returns the icon of an uninstalled archive at path, or null when the archive cannot be
     * parsed or loading the icon runs out of memory.
     */
    public static Drawable loadApkIcon(final Context context, final String path) {
        final PackageManager localPackageManager = context.getPackageManager();
        final PackageInfo localPackageInfo = localPackageManager
                .getPackageArchiveInfo(path, PackageManager.GET_ACTIVITIES);
        if (localPackageInfo != null) {
            final ApplicationInfo localApplicationInfo = localPackageInfo.applicationInfo;
            // Pointing both source dirs at the archive makes loadIcon read resources from the file
            // instead of from an installed package.
            localApplicationInfo.sourceDir = path;
            localApplicationInfo.publicSourceDir = path;
            try {
                return localApplicationInfo.loadIcon(localPackageManager);
            } catch (final OutOfMemoryError e) {
            }
        }
        return null;
    }

    /**
     * Deletes only regular files. Returns false for directories, missing files or a thrown
     * exception, and otherwise returns delete's own result.
     */
    public static boolean deleteFile(final File file) {

        try {
            if (file.exists() && file.isFile()) {
                return file.delete();
            }
        } catch (final Exception e) {
            Logger.printError(e);
        }
        return false;
    }

    /**
     * 开始下载到sdcard
     */
    public static void startDownload(final Context context, final DownloadBean downloadInfo) {

        // Later steps set fields on the object returned by copy(), not on the argument.
        final DownloadBean info = downloadInfo.copy();
        if (!NetworkUtils.isNetworkAvailable(context)) {
            AppLauncher.showToast(context, R.string.net_is_error);
        } else {
            final File file;
            try {
                // Only type 111 gets a default folder and name here. Other types must already
                // carry savePath, or new File(null) throws the NullPointerException caught below.
                if (info.type == 111) {
                    if (TextUtils.isEmpty(info.savePath)) {
                        final Context application = LorronexApplication
                                .getInstance();
                        String sdPath = "";
                        final Collection<ExternalStorageInfo> storageInfos = StorageUtils
                                .getStorageVolumes(application).values();
                        final ArrayList<ExternalStorageInfo> infos = new ArrayList<>(
                                storageInfos);
                        // With known volumes, the first after DescendingSizeComparator sorting is used.
                        // Otherwise the primary external storage is used if mounted.
                        if (storageInfos.size() > 0) {
                            Collections.sort(infos, new DescendingSizeComparator());
                            sdPath = infos.get(0).volumePath;
                        } else if (TextUtils.equals(
                                Environment.getExternalStorageState(),
                                Environment.MEDIA_MOUNTED)) {
                            sdPath = Environment.getExternalStorageDirectory()
                                    .getAbsolutePath();
                        }

                        final String storagePath = sdPath + "/lorronex";
                        // With no external path the internal files directory is used, otherwise
                        // <volume>/lorronex/app/. Both end with a separator.
                        if (TextUtils.isEmpty(sdPath)) {
                            info.setSavePath(application.getFilesDir()
                                    .getAbsolutePath()
                                    + "/");
                        } else {
                            info.setSavePath(storagePath + "/app/");
                        }
                    }

                    if (TextUtils.isEmpty(info.fileName)) {
                        // The name is the hashCode of packageName followed by rating, e.g. a token
                        // "com.example.game4" becomes its hash plus ".apk", so the same pair
                        // always gets the same name.
                        final String token = info.packageName
                                + info.rating;
                        if (TextUtils.isEmpty(token)) {
                            info.setFileName("NoName.apk");
                        } else {
                            info.setFileName(token.hashCode() + ".apk");
                        }
                    }
                }
                file = new File(info.savePath);
            } catch (final NullPointerException e) {
                Logger.printError(e);
                return;
            }
            // If the folder neither exists nor can be created, another volume is tried. If none
            // works, a reboot hint is posted to the main thread and the download is dropped.
            if (!(file.exists() || file.mkdirs())) {
                final String path = StorageUtils.findSavePath(
                        context, info.type, info.savePath);
                if (TextUtils.isEmpty(path)) {

                    new Handler(context.getMainLooper())
                            .post(new ShowRebootErrorTask(context));

                    return;
                } else {
                    info.setSavePath(path);
                }
            }
            DownloadDao.findByFileUid(context,
                    info.appId, info.type);

            // When hasEnoughSpace is false nothing is queued and no message is shown.
            if (info.hasEnoughSpace()) {

                // True when the state is STATE_FINISH but the file is gone from savePath, which
                // sends code 2. Every other case sends code 3.
                boolean removeFileOnly = TaskState.fromValue(info.state) == TaskState.STATE_FINISH
                        && !PackageUtils
                        .fileExists(info.savePath,
                                info.fileName);

                DownloadManager manager = DownloadManager
                        .getInstance(context.getApplicationContext());
                Message msg = Message.obtain();
                msg.obj = info;
                if (removeFileOnly) {

                    msg.what = 2;
                } else {

                    msg.what = 3;
                }
                info.retryCount = 0;

                // The handler of the DownloadManager for the application context receives the
                // entry as msg.obj.
                manager.handler.sendMessage(msg);
            }
        }
    }


}
