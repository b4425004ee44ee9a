/*
 * Drives MainActivity's card deck under Robolectric against the local store from TestHost. It
 * checks page loading and appending, the JSON page cache in AppPaths.jsonDir, the resume point
 * kept in the "continue" preferences, swipes and buttons with their analytics lines, and the
 * detail screen. Each test starts with a fresh store, forgotten downloads and an empty cache, and
 * ends with DownloadTest.settle. The helpers find the top card, read its title, step through cards
 * with the left button and build touch drags. Loading and animation are asynchronous, so every
 * check on the deck waits with waitUntil instead of asserting at once.
 */
package com.lorronex.spiritgames.activity;

import static com.lorronex.spiritgames.TestHost.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Parcel;
import android.os.SystemClock;
import android.text.Html;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorronex.download.DownloadDao;
import com.lorronex.download2.DownloadTest;
import com.lorronex.spiritgames.R;
import com.lorronex.spiritgames.TestHost;
import com.lorronex.spiritgames.bean.GameInfo;
import com.lorronex.spiritgames.storage.ActivityTracker;
import com.lorronex.spiritgames.storage.AppPaths;
import com.lorronex.spiritgames.view.CardItemView;
import com.lorronex.spiritgames.view.components.ui.containers.FeatureCoverFlow;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

/**
 * The deck of game cards against the stand-in store server.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DeckTest {
    /**
     * The store's games in deck order: index i is appId 1001 + i, as the assertions show
     * (TITLES[0] is APPID=1001, and after advancing to index 1 the saved point is 1_1002). Page 1
     * holds the first ten and page 2 the last three, so the deck has 13 after page 2 is appended.
     */
    static final String[] TITLES = {"星河小镇", "竹林探险", "果园连连看", "云端赛车", "林间小屋", "方块消除",
            "海底寻宝", "古城迷宫", "花园守卫", "像素跳跃", "月光钓鱼", "雪山滑行", "魔法拼图"};

    @Before
    public void storeAndEmptyCache() throws Exception {
        TestHost.store();
        TestHost.forgetDownloads();
        // listFiles returns null when the directory doesn't exist yet, which is why the loop
        // condition checks for null before reading the length.
        File[] cached = new File(AppPaths.jsonDir).listFiles();
        for (int i = 0; cached != null && i < cached.length; i++) {
            cached[i].delete();
        }
    }

    @After
    public void settle() throws Exception {
        DownloadTest.settle();
    }

    static MainActivity startDeck() {
        // setup() runs create, start and resume, but the cards arrive later, so callers must wait
        // for page 1 before touching the panel.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitUntil("page 1 shows", () -> TITLES[0].equals(title(top(activity))));
        return activity;
    }

    static CardItemView top(MainActivity activity) {
        // The panel's last child is the card on top. An empty panel gives no child here, and
        // title() on it would fail, so callers check the child count first.
        return (CardItemView) activity.slidePanel.getChildAt(activity.slidePanel.getChildCount() - 1);
    }

    static String title(View card) {
        return ((TextView) card.findViewById(R.id.card_user_name)).getText().toString();
    }

    /** Ignores cards with the left button until the card of the given index is on top. */
    static void advanceTo(MainActivity activity, int index) {
        // The loop stops on an empty panel as well as on a match, and index % 13 maps indexes past
        // the end onto the deck's wrapped order.
        while (activity.slidePanel.getChildCount() > 0 && !TITLES[index % 13].equals(title(top(activity)))) {
            // The title is kept so the wait below can tell when a different card has replaced it;
            // clicking again before that could hit the same card mid-animation.
            String shown = title(top(activity));
            activity.findViewById(R.id.card_left_btn).performClick();
            waitUntil("the next card shows", () -> !shown.equals(title(top(activity))));
        }
    }

    /** Drags the top card right by dx in ten moves, step milliseconds apart, and lets it go. */
    static void drag(MainActivity activity, int dx, int step) {
        View card = top(activity);
        // The drag starts at the card's centre, in the panel's coordinates.
        float x = card.getLeft() + card.getWidth() / 2F;
        float y = card.getTop() + card.getHeight() / 2F;
        long down = SystemClock.uptimeMillis();
        activity.slidePanel.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            // Move i is i * step ms after the press and i/10 of the way along. So drag(100, 100)
            // covers 100 px in 1100 ms, while drag(350, 30) covers 350 px in 330 ms; the tests use
            // these as a slow short drag and a fast long one.
            activity.slidePanel.dispatchTouchEvent(MotionEvent.obtain(down, down + i * step, MotionEvent.ACTION_MOVE, x + dx * i / 10F, y, 0));
        }
        // The release comes one step after the last move, at the same x, so the last interval adds
        // no distance.
        activity.slidePanel.dispatchTouchEvent(MotionEvent.obtain(down, down + 11 * step, MotionEvent.ACTION_UP, x + dx, y, 0));
    }

    /** True when the image shows the colour (as RGB 565 keeps it). */
    static boolean shows(ImageView view, int rgb) {
        // Before an image loads the view holds no BitmapDrawable, and false keeps waitUntil
        // polling.
        if (!(view.getDrawable() instanceof BitmapDrawable)) {
            return false;
        }
        Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
        int pixel = bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
        // Compares blue, green and red (shifts 0, 8, 16) and ignores alpha. A tolerance of 8
        // covers RGB 565, which drops the low 3 bits of red and blue: red 0xdc (220) comes back as
        // at least 216, a difference of 4.
        for (int shift = 0; shift < 24; shift += 8) {
            if (Math.abs((pixel >> shift & 0xff) - (rgb >> shift & 0xff)) > 8) {
                return false;
            }
        }
        return true;
    }

    /** True when the analytics stand-in logged the event with all of the given parts. */
    static boolean logged(String event, String... parts) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MobclickAgent")) {
            // The trailing space makes the name match whole, so "CLICK_DOWN" would not match a
            // "CLICK_DOWN_FEATURED" line. Each part may appear anywhere in the line, and with no
            // parts any line for that event counts.
            boolean all = item.msg.startsWith("event " + event + " ");
            for (String part : parts) {
                all &= item.msg.contains(part);
            }
            if (all) {
                return true;
            }
        }
        return false;
    }

    static boolean downloadStored(String appId) {
        // True once the download database holds a record for that app, which is how the tests see
        // that a download started.
        return DownloadDao.findByFileUid(RuntimeEnvironment.getApplication(), appId, 111) != null;
    }

    /** Writes the stand-in's page as the app's cache file of that page. */
    static void cachePage(int page) throws Exception {
        // The directory may be missing, since the set-up step only empties it if it exists.
        new File(AppPaths.jsonDir).mkdirs();
        // The file name matches the one the app itself writes (page_1.json is awaited below), and
        // the body is the store's reply byte for byte.
        Files.write(new File(AppPaths.jsonDir, "page_" + page + ".json").toPath(),
                TestHost.page(page).getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void firstPageShowsItsGamesIsCachedAndASecondStartResumesFromTheCache() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        waitUntil("page 1 shows", () -> TITLES[0].equals(title(top(activity))));
        CardItemView card = top(activity);
        // The card shows the description's markup as raw text, while the detail screen renders it
        // (see the Html.fromHtml check further down).
        assertTrue(((TextView) card.findViewById(R.id.card_other_description)).getText().toString()
                .startsWith("<b>星河小镇</b><br>"));
        waitUntil("its icon and picture load", () -> shows(card.iconView, 0xdc3232) && shows(card.cardImageView, 0x963cbe));
        waitUntil("page 1 is cached", () -> new File(AppPaths.jsonDir, "page_1.json").length() > 0);

        // Moving on to 1002 before the stop is what makes the saved point differ from the first
        // card.
        advanceTo(activity, 1);
        controller.pause().stop().destroy();
        // The saved value is the page and the top card's appId joined by an underscore.
        assertEquals("1_1002", activity.getSharedPreferences("continue", Context.MODE_PRIVATE).getString("content", ""));

        MainActivity second = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitUntil("the saved card is on top", () -> TITLES[1].equals(title(top(second))));
        // From the cache: the fetched page would have put all ten back.
        assertEquals(9, second.items.size());
    }

    @Test
    public void fewerThanFiveCardsLeftAppendsTheNextPageOnceAndAnEmptyPageWrapsToPageOne() {
        MainActivity activity = startDeck();
        // Two cards shown, as the panel tells them, before the page asked for at the first arrives.
        CardSwitchListener listener = new CardSwitchListener(activity);
        // These two calls stand for the card at index 6 and the next one being shown. The first
        // already asks for page 2, so the page is 2 at once, and the second call doesn't ask
        // again.
        listener.onCardPageChanged(6, "1007");
        listener.onCardPageChanged(7, "1008");
        assertEquals(2, activity.currentPage);
        // At index 6 four cards are left (6 to 9), fewer than five, so the real switch arrives
        // here. The page staying 2 afterwards shows that page 2 was asked for only once.
        advanceTo(activity, 6);
        waitUntil("page 2 is appended", () -> activity.items.size() == 13);
        assertEquals(2, activity.currentPage);
        waitUntil("page 2 is cached", () -> new File(AppPaths.jsonDir, "page_2.json").exists());

        // At index 9 four cards are left again (9 to 12). Page 3 is empty, so page 1's ten are
        // appended: 13 + 10 = 23, the page goes back to 1, and index 13 is 1001.
        advanceTo(activity, 9);
        waitUntil("page 3 is empty and page 1 is appended", () -> activity.items.size() == 23);
        assertEquals(1, activity.currentPage);
        assertEquals("1001", ((com.lorronex.spiritgames.bean.GameInfo) activity.items.get(13)).appId);
    }

    @Test
    public void aStartOnACardNearThePageEndShowsItThenTheNextPage() throws Exception {
        // With page 1 cached and the saved point at 1009 (index 8), the deck starts from the cache
        // at that card.
        cachePage(1);
        RuntimeEnvironment.getApplication().getSharedPreferences("continue", Context.MODE_PRIVATE)
                .edit().putString("content", "1_1009").commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitUntil("the saved card is on top", () -> TITLES[8].equals(title(top(activity))));
        // From 1009 only 1009 and 1010 are left, fewer than five, so page 2's three games are
        // appended at once: 2 + 3 = 5.
        waitUntil("page 2 is appended", () -> activity.items.size() == 5);
        assertEquals(2, activity.currentPage);
        // Index 10 is page 2's first card. Three are left from there, so the next page, page 3, is
        // asked for.
        advanceTo(activity, 10);
        // Page 2 once: the empty page 3 wraps to page 1 after it.
        waitUntil("more follows", () -> activity.items.size() > 5);
        assertEquals("1001", ((GameInfo) activity.items.get(5)).appId);
    }

    /** As the nightly cache leaves them: pages 1 and 2 cached; the deck starts from page 1's cache. */
    static MainActivity startCachedDeck() throws Exception {
        cachePage(1);
        cachePage(2);
        return startDeck();
    }

    static void assertPageTwoAppendedFromTheCache(MainActivity activity) {
        // Page 1's ten plus page 2's three.
        waitUntil("page 2 comes from the cache", () -> activity.items.size() == 13);
        assertEquals(2, activity.currentPage);
        // Appending leaves the card being shown on top.
        assertEquals(TITLES[6], title(top(activity)));
    }

    @Test
    public void afterAStartWithoutCacheTheCachedPageIsAppendedWhenTheRequestFails() throws Exception {
        // Only page 2 is cached, so page 1 comes from the server and the later request must fall
        // back to the file.
        cachePage(2);
        MainActivity activity = startDeck();
        // The property is read for each request, so from here on the next page is asked for at a
        // path the server doesn't serve.
        System.setProperty("spiritgames.api", TestHost.store().url() + "/gone");
        advanceTo(activity, 6);
        assertPageTwoAppendedFromTheCache(activity);
    }

    @Test
    public void theCachedPageIsAppendedWithoutNetwork() throws Exception {
        MainActivity activity = startCachedDeck();
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network info the app counts as offline and takes page 2 from the cache
        // without a reply.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        advanceTo(activity, 6);
        assertPageTwoAppendedFromTheCache(activity);
    }

    @Test
    public void anEmptyReplyKeepsTheShownDeckAndAnEmptyFirstPageIsAskedForOnce() throws Exception {
        MainActivity activity = startDeck();
        // A reply with no data goes straight into the handler, and it must leave the ten shown
        // cards and the top card as they are.
        new PageResponseHandler(activity).onSuccess(200, null, "{}");
        assertEquals(10, activity.items.size());
        assertEquals(TITLES[0], title(top(activity)));

        AtomicInteger asked = new AtomicInteger();
        // From now on every page comes back with an empty list of apps, and each request is
        // counted.
        System.setProperty("spiritgames.api", TestHost.serve(exchange -> {
            asked.incrementAndGet();
            byte[] empty = "{\"data\":{\"apps\":[]}}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, empty.length);
            exchange.getResponseBody().write(empty);
            exchange.close();
        }));
        // Index 6 asks for page 2, which is empty, so the deck wraps to page 1, which is also
        // empty. After that it must not ask again.
        advanceTo(activity, 6);
        waitUntil("page 2, then page 1, are asked for", () -> asked.get() >= 2);
        // Fifty more frames give any further request time to happen before the count is checked
        // for exactly two.
        for (int i = 0; i < 50; i++) {
            TestHost.frame();
        }
        assertEquals(2, asked.get());
        assertEquals(1, activity.currentPage);
        assertEquals(10, activity.items.size());
    }

    @Test
    public void draggingRightOrTheRightButtonDownloadsTheTopGameAndLeftIgnoresIt() {
        MainActivity activity = startDeck();
        View card = top(activity);
        int left = card.getLeft();
        // A slow short drag of 100 px over 1100 ms.
        drag(activity, 100, 100);
        // The card follows the finger during the drag.
        assertTrue(card.getLeft() > left);
        // Settling back keeps the same card on top, and no download event is logged.
        waitUntil("a short slow drag settles back", () -> card.getLeft() == left && card == top(activity));
        assertFalse(logged("SLIDE_DOWN"));

        // A fast long drag of 350 px in 330 ms throws the card out and starts its game's download.
        drag(activity, 350, 30);
        waitUntil("the dragged card flies out", () -> TITLES[1].equals(title(top(activity))));
        assertTrue(logged("SLIDE_DOWN", "PAGE=FEATURED", "APPID=1001"));
        waitUntil("its download starts", () -> downloadStored("1001"));

        activity.findViewById(R.id.card_right_btn).performClick();
        waitUntil("the deck advances", () -> TITLES[2].equals(title(top(activity))));
        assertTrue(logged("CLICK_DOWN_FEATURED", "PAGE=FEATURED", "BUTTON=DOWN", "APPID=1002"));
        waitUntil("its download starts", () -> downloadStored("1002"));

        // 1003 is on top now, so this is one left-button press on it, which logs an ignore and
        // stores no download.
        advanceTo(activity, 3);
        assertTrue(logged("CLICK_IGNORE", "PAGE=FEATURED", "BUTTON=IGNORE", "APPID=1003"));
        assertNull(DownloadDao.findByFileUid(activity, "1003", 111));
    }

    @Test
    public void tappingACardOpensItsDetailWhoseButtonDownloadsAndDismissesTheCard() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = main.get();
        waitUntil("page 1 shows", () -> TITLES[0].equals(title(top(activity))));
        top(activity).cardImageView.performClick();
        // Tapping the picture starts the detail screen for a result, carrying the game under the
        // extra "bean".
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertTrue(logged("CLICK_DETAIL", "PAGE=FEATURED", "BUTTON=DETAIL", "APPID=1001"));
        // Writing the game to a parcel and reading it back checks that its integral of 10 survives
        // the trip between activities.
        Parcel parcel = Parcel.obtain();
        ((GameInfo) intent.getParcelableExtra("bean")).writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        assertEquals(10, ((GameInfo) GameInfo.CREATOR.createFromParcel(parcel)).integral);
        parcel.recycle();

        // The deck is paused and stopped while the detail screen runs, as it would be behind it.
        main.pause().stop();
        GameDetailActivity detail = Robolectric.buildActivity(GameDetailActivity.class, intent).setup().get();
        assertEquals(TITLES[0], ((TextView) detail.findViewById(R.id.name)).getText().toString());
        String des = "<b>星河小镇</b><br>一款轻松休闲的小游戏，适合碎片时间游玩。<br><i>支持离线游玩</i>";
        assertEquals(Html.fromHtml(des).toString(), ((TextView) detail.findViewById(R.id.descption)).getText().toString());
        // The cover flow shows three pictures for this game.
        assertEquals(3, ((FeatureCoverFlow) detail.findViewById(R.id.coverflow)).getAdapter().getCount());
        waitUntil("its icon loads", () -> shows((ImageView) detail.findViewById(R.id.icon), 0xdc3232));

        detail.findViewById(R.id.detail_main_floatingbar).performClick();
        assertTrue(detail.isFinishing());
        // Result code 1 is what the deck reacts to on return by dismissing the card.
        assertEquals(1, shadowOf(detail).getResultCode());
        assertTrue(logged("CLICK_DOWN_DETAIL", "PAGE=DETAIL", "APPID=1001"));
        waitUntil("its download starts", () -> downloadStored("1001"));

        // The deck restarts, gets result 1 for the same intent and then resumes, in the order
        // Android delivers a result.
        main.restart().start();
        shadowOf(activity).receiveResult(intent, 1, null);
        main.resume();
        TestHost.frame();
        // Right after the resume the card is still on top; it leaves only after a delay.
        assertEquals(TITLES[0], title(top(activity)));
        waitUntil("a second later the top card is dismissed", () -> TITLES[1].equals(title(top(activity))));
    }

    @Test
    public void aPlainTextDescriptionStaysAsItIsAndBackClosesTheDetailWhichIsThenNoLongerCurrent() {
        MainActivity activity = startDeck();
        advanceTo(activity, 1);
        top(activity).cardImageView.performClick();
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        ActivityController<GameDetailActivity> controller = Robolectric.buildActivity(GameDetailActivity.class, intent).setup();
        GameDetailActivity detail = controller.get();
        // A description without markup keeps its line breaks, which shows it isn't passed through
        // Html.fromHtml, since that would fold them into spaces.
        assertEquals("竹林探险是一款简单好玩的休闲游戏。\n玩法简单，上手容易。\n适合全家一起玩。",
                ((TextView) detail.findViewById(R.id.descption)).getText().toString());
        detail.findViewById(R.id.back).performClick();
        assertTrue(detail.isFinishing());
        controller.pause().stop().destroy();
        // After the destroy, ActivityTracker no longer reports the detail screen as current.
        assertNotSame(detail, ActivityTracker.getCurrentActivity());
    }
}
