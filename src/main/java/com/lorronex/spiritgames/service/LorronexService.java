/*
 * Background service that schedules a daily 03:00 cache broadcast to AlarmReceiver, listens for
 * package and connectivity changes, and turns download and install events into notifications.
 * onCreate registers both receivers and passes itself to FileUtils.load, and onDestroy removes
 * those registrations. onTasksReady posts a progress notification for each downloading task, and
 * for a finished task with a non-zero compareVersion result it posts an install notification and
 * opens the installer. onPackageChanged posts an open notification when an installed package
 * matches a download record, then deletes the APK. Notification buttons come back through
 * onStartCommand, and one app's notifications share an id taken from its app id.
 */
package com.lorronex.spiritgames.service;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.IBinder;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.lorronex.download.DownloadDao;
import com.lorronex.download2.DownloadBean;
import com.lorronex.download2.DownloadManager;
import com.lorronex.download2.FileUtils;
import com.lorronex.download2.Listener;
import com.lorronex.download2.TaskState;
import com.lorronex.network.NetworkListener;
import com.lorronex.network.NetworkChangeReceiver;
import com.lorronex.spiritgames.R;
import com.lorronex.spiritgames.activity.MainActivity;
import com.lorronex.spiritgames.receiver.AlarmReceiver;
import com.lorronex.spiritgames.receiver.PackageChangeReceiver;
import com.lorronex.spiritgames.receiver.PackageListener;
import com.lorronex.spiritgames.storage.ApkInstaller;
import com.lorronex.spiritgames.storage.BitmapUtils;
import com.lorronex.util.Logger;
import com.lorronex.util.PackageUtils;

import java.io.File;
import java.util.Calendar;
import java.util.List;

public class LorronexService extends Service implements Listener, NetworkListener, PackageListener {
    /**
     * Created in onCreate and registered on the application context, so onDestroy unregisters it
     * from that same context.
     */
    private PackageChangeReceiver packageReceiver;
    /**
     * Its registered flag records whether registerReceiver has run, so onCreate never registers it
     * twice and onDestroy resets it.
     */
    private NetworkChangeReceiver networkReceiver;

    public LorronexService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();

        if (null == packageReceiver) {
            packageReceiver = new PackageChangeReceiver();
        }
        // 每天凌晨3点触发缓存数据广播
        AlarmManager alarm = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        Intent cacheDataReceiver = new Intent(this, AlarmReceiver.class);
        cacheDataReceiver.setAction("com.lorronex.spirit.broadcast.cachedata");
        // With request code 0 and no flags, a PendingIntent that already exists for this intent is
        // returned, so setRepeating re-arms that single alarm instead of adding another one.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, cacheDataReceiver, 0);
        Calendar calendar = Calendar.getInstance();
        Calendar todayCalendar = Calendar.getInstance();
        int mintue = 0;
        int second = 0;
        int millisecond = 0;
        int hourOfDate = 3;

        // todayCalendar becomes today at 03:00:00.000 in the device's default time zone.
        todayCalendar.set(Calendar.MINUTE, mintue);
        todayCalendar.set(Calendar.SECOND, second);
        todayCalendar.set(Calendar.MILLISECOND, millisecond);
        todayCalendar.set(Calendar.HOUR_OF_DAY, hourOfDate);
        calendar.setTimeInMillis(todayCalendar.getTimeInMillis());

        // If 03:00 has already passed today, the first trigger moves one day later: a service
        // started at 10:15 first fires tomorrow at 03:00 and then once every INTERVAL_DAY.
        if (calendar.before(Calendar.getInstance())) {
            calendar.add(Calendar.MILLISECOND, 86400000);
        }

        // RTC_WAKEUP counts in wall-clock time and wakes the device to deliver the broadcast.
        alarm.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY,
                pendingIntent);

        // 接收器注册
        PackageChangeReceiver.addListener(this);
        IntentFilter packageFilter = new IntentFilter();
        packageFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        packageFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
        packageFilter.addAction(Intent.ACTION_PACKAGE_REPLACED);
        packageFilter.addAction(Intent.ACTION_PACKAGE_CHANGED);
        // Package broadcasts carry package: URIs, so without this data scheme the filter would
        // match none of them.
        packageFilter.addDataScheme("package");
        getApplicationContext().registerReceiver(packageReceiver, packageFilter);

        if (networkReceiver == null) {
            networkReceiver = new NetworkChangeReceiver();
        }
        if (!networkReceiver.registered) {
            networkReceiver.registered = true;
            IntentFilter networkFilter = new IntentFilter();
            networkFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
            registerReceiver(networkReceiver, networkFilter);
        }

        FileUtils.load(getApplicationContext(), this);
    }

    @Override
    public void onDestroy() {
        if (null != networkReceiver) {
            // Unregistering a receiver that isn't registered throws IllegalArgumentException;
            // swallowing it lets destruction go on and the flag still be reset.
            try {
                unregisterReceiver(networkReceiver);
            } catch (Exception e) {
            }
            networkReceiver.registered = false;
            networkReceiver = null;
        }

        if (packageReceiver != null) {
            getApplicationContext().unregisterReceiver(packageReceiver);
        }

        // Dropping this service from the static list stops PackageChangeReceiver from calling into
        // a destroyed service.
        PackageChangeReceiver.removeListener(this);
        DownloadManager.removeListener(this);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Started-only service; returning null means clients cannot bind to it.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The notification actions come here: install opens the installer for the file, open
        // launches the package, and both clear the notification.
        String action = intent == null ? null : intent.getAction();
        boolean install = "com.lorronex.notify.install".equals(action);
        if (install || "com.lorronex.notify.open".equals(action)) {
            if (install) {
                ApkInstaller.openApkFile(this, intent.getStringExtra("notifyFilePath"), intent.getStringExtra("notifyFileName"));
            } else {
                Intent launch = getPackageManager().getLaunchIntentForPackage(intent.getStringExtra("notifyPackageName"));
                if (launch != null) {
                    launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(launch);
                }
            }
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(intent.getIntExtra("notifyId", 0));
        }
        // The default Service result asks the system to recreate a killed service, which can
        // deliver a null intent, and that is why intent is null-checked above.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onNetworkChanged(final int id) {
    }

    @Override
    public void onPackageChanged(final String packageName) {
        Logger.info("pkgName = " + packageName);

        int versionCode;
        // A removed package has no PackageInfo, so getPackageInfo throws and the method returns;
        // only packages still installed get past this point.
        try {
            versionCode = getPackageManager().getPackageInfo(packageName, 0).versionCode;
        } catch (Exception e) {
            return;
        }
        // Looks up the download record using the package name and the version code that is now
        // installed.
        DownloadBean item = DownloadDao.findByCommonStr1AndInt1(this.getApplicationContext(), packageName, versionCode);

        if (item != null) {

            // 显示打开通知
            if (item != null) {
                String aid = item.appId;
                if (!TextUtils.isEmpty(aid)) {
                    // The app id hash is the same id onTasksReady uses, so this open notification
                    // replaces that app's progress or install notification.
                    int notifyId = aid.hashCode();
                    Intent intentMain = new Intent();
                    intentMain.setClass(this, MainActivity.class);
                    intentMain.putExtra("notifyId", notifyId);
                    intentMain.putExtra("extra_is_from_notification", true);
                    intentMain.putExtra("aid", aid);
                    intentMain.putExtra("appitem", item);
                    intentMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    PendingIntent.getActivity(this, notifyId + 2, intentMain, PendingIntent.FLAG_UPDATE_CURRENT);

                    Intent intentOpen = new Intent(this, LorronexService.class);
                    intentOpen.setAction("com.lorronex.notify.open");
                    intentOpen.putExtra("notifyId", notifyId);
                    intentOpen.putExtra("notifyFilePath", item.savePath);
                    intentOpen.putExtra("notifyFileName", item.fileName);
                    intentOpen.putExtra("notifyPackageName", item.packageName);
                    // FLAG_UPDATE_CURRENT replaces the extras of a matching existing
                    // PendingIntent, so the package name sent to onStartCommand always comes from
                    // this record.
                    PendingIntent openPendingIntent = PendingIntent.getService(this, notifyId + 3, intentOpen,
                            PendingIntent.FLAG_UPDATE_CURRENT);

                    Bitmap largeIcon = null;
                    try {
                        // The icon is read from the downloaded APK before that file is deleted at
                        // the end of this method; if reading fails or gives null, the launcher
                        // icon is used instead.
                        Drawable drawable = ApkInstaller.loadApkIcon(this, item.savePath + "/" + item.fileName);
                        if (drawable != null) {
                            largeIcon = BitmapUtils.fromDrawable(drawable);
                        }
                    } catch (Exception e) {
                    }
                    if (largeIcon == null) {
                        largeIcon = BitmapUtils.loadBitmap(this, R.mipmap.ic_launcher);
                    }

                    // Tapping the body and tapping the Open button fire the same service intent,
                    // which launches the package and cancels this notification by notifyId.
                    Notification notify = new Notification.Builder(this).setSmallIcon(R.mipmap.ic_notification)
                            .setContentIntent(openPendingIntent)
                            .setLargeIcon(largeIcon)
                            .setAutoCancel(true)
                            .setPriority(Notification.PRIORITY_MAX)
                            .addAction(R.drawable.open_selector, getString(R.string.open), openPendingIntent)
                            .setContentTitle(item.title).build();
                    NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    manager.notify(notifyId, notify);
                }
            }

            // 清除文件
            // The downloaded APK is deleted once the package is installed, even when the app id is
            // empty and no notification was shown.
            File file = new File(item.savePath, item.fileName);
            ApkInstaller.deleteFile(file);
        }
    }

    @Override
    public void onTasksReady(List list) {
        if (!list.isEmpty()) {
            // Elements are assumed to be DownloadBean; any other type throws ClassCastException here.
            for (DownloadBean item : (List<DownloadBean>) list) {
                if (item != null) {
                    String aid = item.appId;
                    if (!TextUtils.isEmpty(aid)) {
                        int notifyId = aid.hashCode();
                        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                        // Only STATE_DOWNING keeps a notification and every other state cancels
                        // it, so a finished task's progress notification is gone before the
                        // install notification below reuses its id.
                        switch (TaskState.fromValue(item.state)) {
                            case STATE_DOWNING: {
                                Intent intentMain = new Intent();
                                intentMain.setClass(this, MainActivity.class);
                                intentMain.putExtra("aid", aid);
                                intentMain.putExtra("appitem", item);
                                intentMain.putExtra("extra_is_from_notification", true);
                                intentMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                // Extras don't count when the system matches PendingIntents, so
                                // request code notifyId here and notifyId + 2 for the install
                                // notification keep the two MainActivity intents apart.
                                PendingIntent detailPendingIntent = PendingIntent.getActivity(this, notifyId,
                                        intentMain, PendingIntent.FLAG_UPDATE_CURRENT);

                                // Percent from bytes: 25,000,000 of 100,000,000 downloaded gives
                                // 0.25 * 100 = 25, and the cast truncates any fraction.
                                int progressStartValue = (int) ((float) item.downloadedBytes / (float) item.size * 100);
                                long remainingBytes = item.size - item.downloadedBytes;
                                String remainingTimeText = "";
                                // When speed is 0 the estimate stays empty.
                                if (item.speed != 0) {
                                    if (remainingBytes >= item.speed) {
                                        // Remaining divided by speed is passed to
                                        // formatElapsedTime as seconds: 3,000,000 left at 500,000
                                        // gives 6, shown as 00:06.
                                        remainingTimeText = DateUtils.formatElapsedTime((long) ((float) remainingBytes / (float) item.speed));
                                    } else {
                                        // When less than one speed unit is left, one unit is added
                                        // first so the estimate stays at 1 or more: 200,000 left
                                        // at 500,000 gives 700,000 / 500,000 = 1.4, shown as
                                        // 00:01.
                                        remainingBytes += item.speed;
                                        remainingTimeText = DateUtils.formatElapsedTime((long) ((float) remainingBytes / (float) item.speed));
                                    }
                                }
                                // The later setContentText call replaces the earlier one, so the
                                // remaining-time text is what is shown. setOngoing and
                                // setOnlyAlertOnce let repeated updates under the same id refresh
                                // the progress without alerting again or being swiped away.
                                Notification notify = new Notification.Builder(this)
                                        .setContentTitle(item.title).setAutoCancel(false)
                                        .setSmallIcon(R.mipmap.download_normal)
                                        .setOnlyAlertOnce(true)
                                        .setContentText(getString(R.string.downloading))
                                        .setOngoing(true)
                                        .setContentIntent(detailPendingIntent)
                                        .setContentInfo(Integer.toString(progressStartValue) + "%")
                                        .setContentText(remainingTimeText)
                                        .setProgress(100, progressStartValue, false)
                                        .setWhen(item.startTime)
                                        .build();
                                NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                                manager.notify(notifyId, notify);
                                break;
                            }
                            default:
                                nm.cancel(notifyId);
                                break;
                        }
                    }
                }

                // Runs for every element, including one with an empty app id, so the installer
                // below can open even when no notification was posted.
                int result = PackageUtils.compareVersion(getApplicationContext(), item.packageName, item.versionCode);
                // Installing is offered only when compareVersion returns non-zero.
                boolean canInstall = result != 0;


                if (TaskState.fromValue(item.state) == TaskState.STATE_FINISH && canInstall) {
                    // 显示安装通知
                    if (item != null) {
                        String installAid = item.appId;
                        if (!TextUtils.isEmpty(installAid)) {
                            int notifyId = installAid.hashCode();
                            Intent intentMain = new Intent();
                            intentMain.setClass(this, MainActivity.class);
                            intentMain.putExtra("aid", installAid);
                            intentMain.putExtra("notifyId", notifyId);
                            intentMain.putExtra("extra_is_from_notification", true);
                            intentMain.putExtra("appitem", item);
                            intentMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            PendingIntent detailPendingIntent = PendingIntent.getActivity(this, notifyId + 2,
                                    intentMain, PendingIntent.FLAG_UPDATE_CURRENT);

                            Intent intentInstall = new Intent(this, LorronexService.class);
                            intentInstall.setAction("com.lorronex.notify.install");
                            intentInstall.putExtra("notifyId", notifyId);
                            intentInstall.putExtra("notifyFilePath", item.savePath);
                            intentInstall.putExtra("notifyFileName", item.fileName);
                            intentInstall.putExtra("notifyAppid", installAid);
                            PendingIntent installPendingIntent = PendingIntent.getService(this, notifyId + 3,
                                    intentInstall, PendingIntent.FLAG_UPDATE_CURRENT);

                            Bitmap largeIcon = null;
                            try {
                                Drawable drawable = ApkInstaller.loadApkIcon(this, item.savePath + "/" + item.fileName);
                                if (drawable != null) {
                                    largeIcon = BitmapUtils.fromDrawable(drawable);
                                }
                            } catch (Exception e) {
                            }
                            if (largeIcon == null) {
                                largeIcon = BitmapUtils.loadBitmap(this, R.mipmap.ic_launcher);
                            }

                            // Tapping the body and tapping the Install button both start the
                            // service with the install action; the second button opens
                            // MainActivity with this item.
                            Notification notify = new Notification.Builder(this).setSmallIcon(R.mipmap.ic_notification)
                                    .setContentIntent(installPendingIntent)
                                    .setLargeIcon(largeIcon)
                                    .addAction(R.drawable.install_selector, getString(R.string.install), installPendingIntent)
                                    .setAutoCancel(true)
                                    .addAction(R.drawable.open_selector, getString(R.string.Gamemarket_Title_Headlint),
                                            detailPendingIntent)
                                    .setContentText(getString(R.string.notify_click_to_install))
                                    .setContentTitle(item.title).setPriority(Notification.PRIORITY_MAX)
                                    .build();
                            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                            manager.notify(notifyId, notify);
                        }
                    }
                    // The installer opens right away as well, whether or not a notification was
                    // posted; the notification remains as a later way back to it.
                    ApkInstaller.openApkFile(this, item.savePath, item.fileName);
                }
            }
        }
    }
}
