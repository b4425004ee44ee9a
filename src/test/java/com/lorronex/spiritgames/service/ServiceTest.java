/*
 * Runs LorronexService under Robolectric together with the real download engine, its receivers and
 * its alarm. It checks the per-game notifications, keyed by the appId's hash, and their actions,
 * which come back to the service as start commands. It also covers the nightly page caching, the
 * connectivity receiver and toasts. The engine is a singleton shared across tests, so the teardown
 * reopens its pause gate, restores the timeout and the network, destroys the service and settles
 * downloads, so one test can't stall the next. While pauseFlag.paused is true, transfers wait on
 * that flag's monitor, and each step() lets them move once.
 */
package com.lorronex.spiritgames.service;

import static com.lorronex.spiritgames.TestHost.game;
import static com.lorronex.spiritgames.TestHost.storedAs;
import static com.lorronex.spiritgames.TestHost.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import com.lorronex.download.DownloadDao;
import com.lorronex.download2.DownloadManager;
import com.lorronex.download2.DownloadTest;
import com.lorronex.download2.TaskState;
import com.lorronex.network.NetworkChangeReceiver;
import com.lorronex.network.NetworkListener;
import com.lorronex.spiritgames.R;
import com.lorronex.spiritgames.TestHost;
import com.lorronex.spiritgames.activity.GameDetailActivity;
import com.lorronex.spiritgames.bean.GameInfo;
import com.lorronex.spiritgames.storage.AppLauncher;
import com.lorronex.spiritgames.storage.AppPaths;
import com.lorronex.util.ConfigHolder;
import com.lorronex.util.PrefKeys;
import com.lorronex.util.PreferenceUtils;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/**
 * LorronexService as the splash starts it, with its receivers and the download engine.
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    private ServiceController<LorronexService> controller;
    /**
     * One engine instance for the whole application, not one per test.
     */
    private DownloadManager manager;

    @Before
    public void setUp() throws Exception {
        TestHost.store();
        TestHost.forgetDownloads();
        // Only create() runs; the alarm test relies on creation alone scheduling the nightly
        // alarm.
        controller = Robolectric.buildService(LorronexService.class).create();
        manager = DownloadManager.getInstance(app);
    }

    @After
    public void tearDown() throws Exception {
        // The gate is opened first so that held transfers can finish before settle waits for them.
        openGate();
        // Undoes the short timeout set by the network-loss test.
        ConfigHolder.getConfig().timeout = 10;
        network(true);
        controller.destroy();
        DownloadTest.settle();
    }

    void openGate() {
        // The flag is cleared before the wake-up, so waiting transfers see it open when they
        // resume.
        manager.pauseFlag.paused = false;
        step();
    }

    /** Lets transfers held by the engine's pause flag take one more step. */
    void step() {
        // notifyAll needs the flag's monitor held, or it throws IllegalMonitorStateException.
        synchronized (manager.pauseFlag) {
            manager.pauseFlag.notifyAll();
        }
    }

    /** Sets the active network and tells the app, as Android does. */
    void network(boolean connected) {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Connected means a connected mobile network; null means none at all.
        shadowOf(connectivity).setActiveNetworkInfo(connected ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED) : null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // The frame lets the main looper deliver the broadcast before the caller checks anything.
        TestHost.frame();
    }

    Notification shown(GameInfo game) {
        // Gives null once the notification is cancelled, which the tests use to see it leave.
        return shadowOf(notifications).getNotification(game.appId.hashCode());
    }

    static String text(Notification notification, String key) {
        CharSequence text = notification.extras.getCharSequence(key);
        // Missing extras read as "", so matches and equals never see null.
        return text == null ? "" : text.toString();
    }

    /** Delivers a notification action to the service, as Android does with its PendingIntent. */
    void tap(Notification.Action action) {
        Intent intent = shadowOf(action.actionIntent).getSavedIntent();
        assertEquals(LorronexService.class.getName(), intent.getComponent().getClassName());
        // Delivers the intent as start id 1 with no flags.
        controller.withIntent(intent).startCommand(0, 1);
    }

    @Test
    public void aDownloadShowsItsTitlePercentAndRemainingTimeUntilItLeavesThatState() throws Exception {
        GameInfo game = game(0);
        // With the gate shut the download stays in progress, so its progress notification can be
        // seen.
        manager.pauseFlag.paused = true;
        AppLauncher.handleAppState(app, game);
        int[] frames = {0};
        waitUntil("the progress shows its remaining time", () -> {
            // Only every tenth poll releases the gate, so progress moves slowly and the test can
            // catch a mid-download state.
            if (++frames[0] % 10 == 0) {
                step();
            }
            // The remaining time shows as mm:ss, for example 00:42.
            return shown(game) != null && text(shown(game), Notification.EXTRA_TEXT).matches("\\d\\d:\\d\\d");
        });
        Notification progress = shown(game);
        assertEquals(game.title, text(progress, Notification.EXTRA_TITLE));
        int percent = progress.extras.getInt(Notification.EXTRA_PROGRESS);
        assertEquals(percent + "%", text(progress, Notification.EXTRA_INFO_TEXT));
        assertEquals(100, progress.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        // Below 100 proves that this is still the progress state and not the finished one.
        assertTrue(percent < 100);

        manager.handler.sendEmptyMessage(6);
        waitUntil("it goes once the task is paused", () -> shown(game) == null);
    }

    @Test
    public void aFinishedGameGetsTheInstallNotificationWhoseActionOpensTheInstallerAndClearsIt() throws Exception {
        GameInfo game = game(1);
        AppLauncher.handleAppState(app, game);
        // A finished download both posts the install notification, which carries actions, and
        // opens the installer by itself.
        waitUntil("the install notification shows and the installer opens", () -> shown(game) != null
                && shown(game).actions != null && shadowOf(app).peekNextStartedActivity() != null);
        DownloadTest.settle();
        Notification install = shown(game);
        assertEquals(game.title, text(install, Notification.EXTRA_TITLE));
        assertEquals(app.getString(R.string.notify_click_to_install), text(install, Notification.EXTRA_TEXT));
        assertEquals(app.getString(R.string.install), install.actions[0].title.toString());
        String apk = new File(game.savePath, game.fileName).getPath();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(apk, opened.getData().getPath());

        // Clearing lets the next started activity be the one the tap opens.
        shadowOf(app).clearNextStartedActivities();
        tap(install.actions[0]);
        Intent installer = shadowOf(app).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertEquals(apk, installer.getData().getPath());
        // Tapping the action also cancels the notification.
        assertNull(shown(game));
    }

    @Test
    public void anInstalledDownloadGetsTheOpenNotificationLosesItsApkAndARemovalDoesNothing() throws Exception {
        GameInfo game = game(2);
        AppLauncher.handleAppState(app, game);
        waitUntil("the install notification shows", () -> shown(game) != null && shown(game).actions != null);
        DownloadTest.settle();
        File apk = new File(game.savePath, game.fileName);
        assertTrue(apk.exists());

        TestHost.install(game);
        // The broadcast carries a package: URI, like the one Android sends after an install.
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + game.packageName)));
        waitUntil("the open notification shows", () -> shown(game) != null
                && app.getString(R.string.open).equals(shown(game).actions[0].title.toString()));
        // The installed game's APK is deleted once the open notification shows.
        assertFalse(apk.exists());

        tap(shown(game).actions[0]);
        assertEquals(game.packageName, shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
        assertNull(shown(game));

        shadowOf(app.getPackageManager()).deletePackage(game.packageName);
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:" + game.packageName)));
        TestHost.frame();
        // A removal posts nothing, so no notification is left at all.
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void theNightlyAlarmCachesEveryPageOfTheStore() throws Exception {
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        // The expected trigger is 03:00:00.000 local time today, or tomorrow if that time has
        // already passed.
        Calendar next = Calendar.getInstance();
        next.set(Calendar.HOUR_OF_DAY, 3);
        next.set(Calendar.MINUTE, 0);
        next.set(Calendar.SECOND, 0);
        next.set(Calendar.MILLISECOND, 0);
        if (next.before(Calendar.getInstance())) {
            next.add(Calendar.DAY_OF_MONTH, 1);
        }
        assertEquals(next.getTimeInMillis(), alarm.triggerAtTime);
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval);
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);

        // The cache is emptied so that every file checked below was written by the alarm.
        File[] cached = new File(AppPaths.jsonDir).listFiles();
        for (int i = 0; cached != null && i < cached.length; i++) {
            cached[i].delete();
        }
        alarm.operation.send();
        // The alarm writes fifty pages even though the store's page 3 is already empty, and the
        // test waits for the last file to be written.
        File last = new File(AppPaths.jsonDir, "page_50.json");
        waitUntil("the fifty pages are cached", () -> last.length() > 0);
        for (int page = 1; page <= 3; page++) {
            // Each cached file must equal the store's reply for that page byte for byte.
            assertEquals(TestHost.page(page), new String(Files.readAllBytes(
                    new File(AppPaths.jsonDir, "page_" + page + ".json").toPath()), StandardCharsets.UTF_8));
        }
    }

    @Test
    public void aConnectivityBroadcastSavesTheStateReadsItBackStartsTheServiceAndTellsListeners() {
        // A device whose language writes other digits.
        Locale.setDefault(Locale.forLanguageTag("ar-EG"));
        List<Integer> told = new ArrayList<Integer>();
        NetworkListener listener = told::add;
        NetworkChangeReceiver.addListener(listener);
        // Drops anything delivered before the broadcast under test, so only that broadcast is
        // counted.
        told.clear();
        network(true);
        // The listener registry is static, so the listener is removed before the asserts or it
        // would outlive this test.
        NetworkChangeReceiver.removeListener(listener);
        assertEquals(List.of(ConnectivityManager.TYPE_MOBILE), told);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(LorronexService.class.getName(), started.getComponent().getClassName());
        // The receiver starts the service with extra_start_service set to 1.
        assertEquals(1, started.getIntExtra("extra_start_service", 0));

        SharedPreferences preferences = PreferenceUtils.getPreferences(app, "Preferences");
        String saved = preferences.getString(PrefKeys.lastNetworkStateAndNotify.key, "");
        // Java's \d matches only ASCII digits, so under the ar-EG locale this proves the date is
        // written with Latin digits; "true" is the connected flag.
        assertTrue(saved, saved.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d,true,false"));
        // A notice shown since: the next broadcast reads the state back and keeps its flag.
        preferences.edit().putString(PrefKeys.lastNetworkStateAndNotify.key, saved.replace(",false", ",true")).commit();
        network(true);
        assertTrue(preferences.getString(PrefKeys.lastNetworkStateAndNotify.key, "").endsWith(",true,true"));
        Locale.setDefault(Locale.US);
    }

    @Test
    public void losingTheNetworkStopsARunningDownloadWhichEndsPaused() throws Exception {
        GameInfo game = game(3);
        // A timeout of 2 makes the silent connection give up quickly.
        ConfigHolder.getConfig().timeout = 2;
        // The socket is bound on loopback to a free port and never accepts, so the request
        // connects but never gets a reply. The try block closes it at the end.
        try (ServerSocket silent = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            // The link answers nothing, as the server does over a network that is going away.
            game.url = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + silent.getLocalPort() + "/game.apk";
            AppLauncher.handleAppState(app, game);
            // A stored download record shows that the task has started.
            waitUntil("it is running", () -> DownloadDao.findByFileUid(app, game.appId, 111) != null);
            network(false);
            waitUntil("it ends paused", () -> storedAs(game, TaskState.STATE_PAUSE));
        }
    }

    @Test
    public void messagesShowThroughTheActivityOrAsAToast() {
        GameDetailActivity activity = Robolectric.buildActivity(GameDetailActivity.class).setup().get();
        activity.showMessage("正在加载");
        TestHost.frame();
        assertEquals("正在加载", ShadowToast.getTextOfLatestToast());
        AppLauncher.showToast(activity, R.string.open);
        TestHost.frame();
        assertEquals(app.getString(R.string.open), ShadowToast.getTextOfLatestToast());
        // With the application context the toast is checked without a frame, so it shows at once.
        AppLauncher.showToast(app, R.string.net_is_error);
        assertEquals(app.getString(R.string.net_is_error), ShadowToast.getTextOfLatestToast());
    }
}
