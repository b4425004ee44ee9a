/*
 * The shared host for test runs. It provides one StoreServer over stubs/storeserver/data, started
 * lazily on a free port, whose URL is set as the spiritgames.api property on every call to store.
 * Helpers read games from its catalogue pages, check and clear stored downloads, and install
 * packages in the shadow package manager. frame is the pump: it advances the main looper 20 ms and
 * draws the current activity into a throwaway bitmap. waitUntil calls frame between polls, so code
 * waiting on the looper progresses while the test thread waits.
 */
package com.lorronex.spiritgames;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import com.lorronex.spiritgames.storage.ActivityTracker;

import com.lorronex.download.DownloadDao;
import com.lorronex.download2.DownloadBean;
import com.lorronex.download2.TaskState;
import com.lorronex.spiritgames.bean.GameInfo;
import com.lorronex.spiritgames.module.FeatureDataModule;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import storeserver.StoreServer;

/**
 * The host's side of a run: the stand-in store server, started once and set as the app's API
 * base, and frames of 20 ms in which the main looper runs and the current screen is drawn, as a
 * display would.
 */
public final class TestHost {
    /**
     * Made once and kept for every later test in the same JVM. Access goes through the
     * synchronized store.
     */
    private static StoreServer server;

    public static synchronized StoreServer store() throws IOException {
        if (server == null) {
            // Port 0 lets the system pick a free port, and url() then carries the port in use.
            server = new StoreServer(new File("stubs/storeserver/data"), 0);
        }
        // Written on every call, not only the first, so calling store before the app reads the
        // property is enough even when the server already runs.
        System.setProperty("spiritgames.api", server.url());
        return server;
    }

    /** Another server on this machine, whose every answer the handler gives; its url(). */
    public static String serve(HttpHandler handler) throws IOException {
        // Port 0 again. The context "/" sends every path on this server to the one handler.
        HttpServer other = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        other.createContext("/", handler);
        other.start();
        return "http://127.0.0.1:" + other.getAddress().getPort();
    }

    /** The stand-in's page as the server sends it. */
    public static String page(int page) throws Exception {
        try (InputStream in = new URL(store().url() + "/app/shenyou/new.htm?page=" + page).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** The game of the catalogue at that index (0 is id 1001), as the app reads it from its page. */
    public static GameInfo game(int index) throws Exception {
        // Ten games per page, with pages starting at 1. Index 12 reads page 2 and takes its entry
        // 2.
        JSONObject json = new JSONObject(page(index / 10 + 1));
        // Parsed by FeatureDataModule, so the GameInfo carries the fields the app itself would
        // set.
        return (GameInfo) new FeatureDataModule(json).appList.get(index % 10);
    }

    /** Removes the stored downloads of the catalogue's games, which outlive a test. */
    public static void forgetDownloads() {
        // Ids 1001 to 1013 are catalogue indexes 0 to 12, the ones these tests use.
        for (int id = 1001; id <= 1013; id++) {
            DownloadDao.removeByFileUid(RuntimeEnvironment.getApplication(), String.valueOf(id), 111);
        }
    }

    public static boolean storedAs(GameInfo game, TaskState state) {
        DownloadBean bean = DownloadDao.findByFileUid(RuntimeEnvironment.getApplication(), game.appId, 111);
        // False when no row exists, so it can be polled before the download is first stored.
        return bean != null && TaskState.fromValue(bean.state) == state;
    }

    /** Installs the game's package at its version, with a launcher activity. */
    public static ComponentName install(GameInfo game) {
        PackageInfo installed = new PackageInfo();
        installed.packageName = game.packageName;
        // game.rating is used as the installed versionCode.
        installed.versionCode = game.rating;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(installed);
        // The activity is named after the package plus .Main. The ACTION_MAIN and
        // CATEGORY_LAUNCHER filter lets the package's launch intent resolve to it.
        ComponentName main = new ComponentName(game.packageName, game.packageName + ".Main");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(main, launcher);
        return main;
    }

    public static void frame() {
        // Advances the paused main looper's clock 20 ms and runs whatever comes due, delayed posts
        // included.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        Activity activity = ActivityTracker.getCurrentActivity();
        // Between screens there may be no current activity, or a destroyed one, and then nothing
        // is drawn.
        if (activity != null && !activity.isDestroyed()) {
            View screen = activity.getWindow().getDecorView();
            // Before layout the decor view's width is 0, and a bitmap of that size cannot be
            // created.
            if (screen.getWidth() > 0) {
                // Drawing into a discarded bitmap makes the views run their draw code as a display
                // would.
                screen.draw(new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(),
                        Bitmap.Config.ARGB_8888)));
            }
        }
    }

    public static void waitUntil(String what, BooleanSupplier condition) {
        // Sixty seconds at most. The condition is checked before each frame, so one that is
        // already true returns without running the looper.
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting until " + what);
            }
            frame();
            try {
                // The 10 ms sleep gives download and server threads time between frames.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt becomes an AssertionError, so the test fails rather than carrying
                // on.
                throw new AssertionError(e);
            }
        }
    }
}
