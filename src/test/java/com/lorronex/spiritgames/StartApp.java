/*
 * Runs the app screen by screen on the main looper and saves what each screen draws. The splash is
 * advanced two seconds, its next intent is taken and the splash is destroyed before MainActivity
 * is built from that intent, since Robolectric only records started activities. The top card is
 * the panel's last child. Once its title is filled, frames run so pictures load, and the visible
 * cards are printed from the top down. A click on the top card's image gives the intent started
 * for result, from which GameDetailActivity is built and saved in turn.
 */
package com.lorronex.spiritgames;

import static com.lorronex.spiritgames.TestHost.waitUntil;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lorronex.spiritgames.activity.GameDetailActivity;
import com.lorronex.spiritgames.activity.MainActivity;
import com.lorronex.spiritgames.activity.StartActivity;
import com.lorronex.spiritgames.view.CardItemView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * README's start command (not part of the test run): Robolectric hosts the app against the
 * stand-in store server, as Android starts it: LorronexApplication, the launcher StartActivity,
 * its splash handing over to MainActivity; then the first card's detail screen opens. Each screen
 * is written as a PNG under target/screens, and the titles of the cards shown are printed.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class StartApp {

    /**
     * NATIVE graphics mode makes Canvas produce real pixels, so the PNGs show the screens. The
     * qualifiers fix a 360 by 640 dp screen.
     */
    @Test
    public void start() throws Exception {
        System.out.println("store stand-in at " + TestHost.store().url());
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<StartActivity> splash = Robolectric.buildActivity(StartActivity.class, launch).setup();
        save(splash.get(), "1-splash");

        // Two seconds covers the splash's delay, so its next started activity carries
        // MainActivity's intent.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Intent next = shadowOf(splash.get()).getNextStartedActivity();
        // The splash goes through pause, stop and destroy, as after finishing, before the next
        // screen is set up.
        splash.pause().stop().destroy();
        ActivityController<MainActivity> deck = Robolectric.buildActivity(MainActivity.class, next).setup();
        ViewGroup panel = deck.get().findViewById(R.id.image_slide_panel);
        // The last child is drawn on top, so it is the top card. The loop below counts down from
        // it for the same reason.
        CardItemView top = (CardItemView) panel.getChildAt(panel.getChildCount() - 1);
        // Frames keep running until the top card shows a title.
        waitUntil("the cards show", () -> title(top).length() > 0);
        settle();
        save(deck.get(), "2-deck");
        System.out.println("cards shown, top first:");
        for (int i = panel.getChildCount() - 1; i >= 0; i--) {
            View card = panel.getChildAt(i);
            // Only visible CardItemViews are printed; other children of the panel are skipped.
            if (card instanceof CardItemView && card.getVisibility() == View.VISIBLE) {
                System.out.println("  " + title(card));
            }
        }

        top.cardImageView.performClick();
        // The click starts the detail screen for result, so its intent is read with
        // getNextStartedActivityForResult.
        Intent detailIntent = shadowOf(deck.get()).getNextStartedActivityForResult().intent;
        // The deck is paused and stopped but not destroyed, as it stays beneath the detail screen.
        deck.pause().stop();
        GameDetailActivity detail = Robolectric.buildActivity(GameDetailActivity.class, detailIntent).setup().get();
        settle();
        save(detail, "3-detail");
        System.out.println("detail: " + ((TextView) detail.findViewById(R.id.name)).getText());
    }

    private static String title(View card) {
        return ((TextView) card.findViewById(R.id.card_user_name)).getText().toString();
    }

    /** About a second of frames, for the pictures to load and fade in. */
    private static void settle() throws InterruptedException {
        // Each of the 60 rounds advances the main looper 20 ms and sleeps 15 ms of real time, so
        // work on other threads can progress between frames.
        for (int i = 0; i < 60; i++) {
            TestHost.frame();
            Thread.sleep(15);
        }
    }

    private static void save(Activity activity, String name) throws Exception {
        View screen = activity.getWindow().getDecorView();
        // The decor view must already be laid out, because createBitmap rejects a width or height
        // of 0.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File file = new File("target/screens", name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen " + file);
    }
}
