/*
 * Checks the cold start as the launcher performs it. The application is a LorronexApplication, the
 * launch intent resolves to StartActivity, and the splash starts LorronexService during setup. The
 * main looper's clock is advanced in two steps around the two-second mark. This shows the handover
 * to MainActivity has not happened at 1.9 s but has by 2.1 s, with the splash finishing.
 */
package com.lorronex.spiritgames;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.lorronex.spiritgames.activity.LorronexApplication;
import com.lorronex.spiritgames.activity.MainActivity;
import com.lorronex.spiritgames.activity.StartActivity;
import com.lorronex.spiritgames.service.LorronexService;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launcherSplashStartsServiceThenOpensDeckAfterTwoSeconds() {
        Application app = RuntimeEnvironment.getApplication();
        // instanceof rather than class equality, so a subclass of LorronexApplication also passes.
        assertTrue(app instanceof LorronexApplication);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(StartActivity.class.getName(), launch.getComponent().getClassName());

        StartActivity splash = Robolectric.buildActivity(StartActivity.class, launch).setup().get();
        assertEquals(LorronexService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());

        // idleFor moves the paused main looper's clock and runs only what comes due within it. At
        // 1900 ms no activity has been started and the splash is not finishing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        assertNull(shadowOf(splash).getNextStartedActivity());
        assertFalse(splash.isFinishing());

        // 200 ms more, 2100 in all, passes the delay. The next started activity is MainActivity,
        // and the splash is finishing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(MainActivity.class.getName(),
                shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }
}
