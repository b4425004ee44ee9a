/*
 * Shows toasts and turns a tap on a download task into its next action. handleAppState maps the
 * task's TaskState to starting or resuming the download through ApkInstaller. Once the task has
 * finished, it instead launches the installed app, opens the saved APK or downloads again. Toasts
 * go through the context's ToastCallback when it implements one, and otherwise to a plain Toast.
 */
package com.lorronex.spiritgames.storage;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.Toast;

import com.lorronex.download2.DownloadBean;
import com.lorronex.download2.TaskState;
import com.lorronex.util.PackageUtils;
import com.lorronex.spiritgames.R;
import com.lorronex.spiritgames.activity.LorronexApplication;

@SuppressLint("NewApi")
public final class AppLauncher {

    public static void showToast(final Context con, final int message) {
        Context context;
        // A null context falls back to the application instance, so a toast can still be shown
        // from code with no activity at hand.
        if (con == null) {
            context = LorronexApplication.getInstance();
        } else {
            context = con;
        }

        // An activity implementing ToastCallback takes over display. showToast uses the
        // resource-id method and a short duration, while showToastText uses the string method and
        // a long one.
        if (context instanceof ToastCallback) {
            ((ToastCallback) context).showMessageId(message);
        } else {
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        }
    }

    public static void handleAppState(final Context context, final DownloadBean task) {
        if (context != null && task != null) {
            final TaskState state = TaskState.fromValue(task.state);
            // INIT, PAUSE and FAILED all start the download again, and any state other than these
            // and FINISH is ignored.
            switch (state) {
                case STATE_INIT:
                    ApkInstaller.startDownload(context, task);
                    break;
                case STATE_FINISH:
                    // Whether the saved APK is still on disk decides, further down, between
                    // installing it and downloading it again.
                    boolean exist = PackageUtils
                            .fileExists(task.savePath, task.fileName);
                    // Compares the installed package with the task's rating value, and only the
                    // result 0 leads to launching.
                    int installState = PackageUtils
                            .compareVersion(context, task.packageName,
                                    task.rating);
                    switch (installState) {
                        // 0: the app is installed, so launch it
                        case 0:
                            final String packageName = task.packageName;

                            if (TextUtils.isEmpty(packageName)) {
                                Toast.makeText(context, context.getString(R.string.failed_open),
                                        Toast.LENGTH_SHORT).show();
                            } else {
                                Intent intent2 = context.getPackageManager()
                                        .getLaunchIntentForPackage(packageName);
                                // getLaunchIntentForPackage returns null when the package has no
                                // launcher entry or isn't installed, and that case is reported as
                                // a failure to open.
                                if (intent2 != null) {
                                    try {
                                        intent2.addCategory(Intent.CATEGORY_LAUNCHER);
                                        context.startActivity(intent2);
                                    } catch (Exception e) {
                                        showToast(context, R.string.app_is_not_installed);
                                    }
                                } else {
                                    Toast.makeText(context, context.getString(R.string.failed_open),
                                            Toast.LENGTH_SHORT).show();
                                }
                            }
                            break;
                        default:
                            // Any nonzero result opens the APK at savePath/fileName if it exists,
                            // and otherwise downloads it again.
                            if (exist) {
                                ApkInstaller.openApkFile(context, task.savePath,
                                        task.fileName);
                            } else {
                                ApkInstaller.startDownload(context, task);
                            }
                            break;
                    }
                    break;
                case STATE_PAUSE:
                    ApkInstaller.startDownload(context, task);
                    break;
                case STATE_FAILED:
                    ApkInstaller.startDownload(context, task);
                    break;
                default:
                    break;

            }
        }
    }

    public static void showToastText(final Context con, final String info) {
        Context context;
        if (con == null) {
            context = LorronexApplication.getInstance();
        } else {
            context = con;
        }
        if (context instanceof ToastCallback) {
            ((ToastCallback) context).showMessage(info);
        } else {
            Toast.makeText(context, info, Toast.LENGTH_LONG).show();
        }
    }

}
