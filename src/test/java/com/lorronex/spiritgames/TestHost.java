package com.lorronex.spiritgames;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.lorronex.spiritgames.storage.ActivityTracker;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import storeserver.StoreServer;

/**
 * The host's side of a run: the stand-in store server, started once and set as the app's API
 * base, and frames of 20 ms in which the main looper runs and the current screen is drawn, as a
 * display would.
 */
public final class TestHost {
    private static StoreServer server;

    public static synchronized StoreServer store() throws IOException {
        if (server == null) {
            server = new StoreServer(new File("stubs/storeserver/data"), 0);
        }
        System.setProperty("spiritgames.api", server.url());
        return server;
    }

    public static void frame() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        Activity activity = ActivityTracker.getCurrentActivity();
        if (activity != null && !activity.isDestroyed()) {
            View screen = activity.getWindow().getDecorView();
            if (screen.getWidth() > 0) {
                screen.draw(new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(),
                        Bitmap.Config.ARGB_8888)));
            }
        }
    }

    public static void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting until " + what);
            }
            frame();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
