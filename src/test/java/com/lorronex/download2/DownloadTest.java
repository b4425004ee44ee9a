/*
 * Robolectric tests of the download2 engine, driven through AppLauncher.handleAppState and raw
 * messages sent to the DownloadManager's handler. They check files on disk, rows stored by
 * DownloadDao and what a registered Recorder is told. Each test starts with the store server
 * running and no stored downloads, and waits on conditions with TestHost.waitUntil rather than
 * fixed delays. A gate on manager.pauseFlag lets a test hold transfers mid-file and act on a
 * running task. tearDown restores the gate, the download limit, a mobile network and an empty
 * Wi-Fi queue, then settle waits for threads and pending messages so nothing carries into the next
 * test.
 */
package com.lorronex.download2;

import static com.lorronex.spiritgames.TestHost.game;
import static com.lorronex.spiritgames.TestHost.storedAs;
import static com.lorronex.spiritgames.TestHost.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import com.lorronex.download.DownloadDao;
import com.lorronex.spiritgames.R;
import com.lorronex.spiritgames.TestHost;
import com.lorronex.spiritgames.bean.GameInfo;
import com.lorronex.spiritgames.storage.AppLauncher;
import com.lorronex.spiritgames.storage.StorageUtils;
import com.lorronex.util.Config;
import com.lorronex.util.ConfigHolder;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

/**
 * The download engine, reached as the app reaches it, fetching from the stand-in store server.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * One Recorder per test instance. setUp hands it to FileUtils.load and tearDown removes it, so
     * each test hears only its own tasks.
     */
    private final Recorder listener = new Recorder();
    private DownloadManager manager;

    /** A listener as the app registers one, keeping every task it is told of. */
    static final class Recorder implements Listener {
        /**
         * A copy-on-write list, so told can iterate while onTasksReady adds reports from another
         * thread without a ConcurrentModificationException.
         */
        final List<DownloadBean> told = new CopyOnWriteArrayList<DownloadBean>();

        @Override
        public void onTasksReady(List tasks) {
            // Every report is kept, so told matches any past state, not only the latest one. A
            // task that has since finished still counts as having been told STATE_DOWNING.
            told.addAll(tasks);
        }

        /**
         * True if any recorded bean for this appId had this state. A linear scan of everything
         * told since setUp.
         */
        boolean told(String appId, TaskState state) {
            for (DownloadBean bean : told) {
                if (bean.appId.equals(appId) && TaskState.fromValue(bean.state) == state) {
                    return true;
                }
            }
            return false;
        }
    }

    @Before
    public void setUp() throws Exception {
        // Starts the server if needed and sets the API base before anything reads catalogue pages
        // through game().
        TestHost.store();
        // Clears rows left by earlier tests, so stored(game) returns null and storedAs is false at
        // the start.
        TestHost.forgetDownloads();
        manager = DownloadManager.getInstance(app);
        // The Recorder is registered through FileUtils.load, the same path the app uses to receive
        // onTasksReady calls.
        FileUtils.load(app, listener);
    }

    @After
    public void tearDown() throws Exception {
        DownloadManager.removeListener(listener);
        // Opened first so that threads held on pauseFlag can run to their end. Otherwise settle
        // would time out waiting for them.
        openGate();
        // Restores a limit of 4 after tests that change it. setMaxDownloadCount also waits until
        // message 11 has been handled.
        setMaxDownloadCount(4);
        // A mobile network again, so the Wi-Fi queue has nothing to run in the next test.
        wifi(false);
        // Message 9 empties the Wi-Fi queue, as the Wi-Fi test shows, so no waiting Wi-Fi task
        // outlives this test.
        send(9, null);
        settle();
    }

    /**
     * Lets the engine finish its tasks and its pending notice before the host clears the loopers
     * for the next test: its download threads end, the messages they sent are handled, and then
     * the notice these schedule is sent.
     */
    public static void settle() throws InterruptedException {
        // peekInstance can give null when no manager has been made yet, and then there is nothing
        // to wait for.
        DownloadManager manager = DownloadManager.peekInstance();
        if (manager != null) {
            // Both the task count and the live thread objects are checked, since a zero count
            // alone does not show that every NormalDownloadThread and WifiDownloadThread has
            // ended.
            waitUntil("the download threads end", () -> manager.taskQueue.normalTaskCount() == 0
                    && Thread.getAllStackTraces().keySet().stream().noneMatch(
                            thread -> thread instanceof NormalDownloadThread || thread instanceof WifiDownloadThread));
            handled(manager);
            waitUntil("the engine is idle", () -> !manager.handler.notifyScheduled);
        }
    }

    /**
     * The server's file for the game at this index, numbered from 1. apk(0) reads game01.apk and
     * apk(7) reads game08.apk.
     */
    static byte[] apk(int index) throws Exception {
        return Files.readAllBytes(new File(String.format("stubs/storeserver/data/files/game%02d.apk", index + 1)).toPath());
    }

    /**
     * The stored row, or null when none exists. It uses the same fileUid 111 as TestHost.storedAs
     * and forgetDownloads, so all three see the same rows.
     */
    DownloadBean stored(GameInfo game) {
        return DownloadDao.findByFileUid(app, game.appId, 111);
    }

    /** Waits until the engine has handled every message sent so far. */
    void handled() throws InterruptedException {
        handled(manager);
    }

    /**
     * Posts a runnable behind every message already queued on the handler's looper. Because the
     * looper runs them in order, the countdown means all earlier messages were handled. Messages
     * sent with a delay that is not yet due are not waited for, and the assertion fails after 10
     * seconds.
     */
    static void handled(DownloadManager manager) throws InterruptedException {
        CountDownLatch latch = new CountDownLatch(1);
        new Handler(manager.handler.getLooper()).post(latch::countDown);
        assertTrue(latch.await(10, TimeUnit.SECONDS));
    }

    void send(int what, Object obj) {
        // The target is left null in obtain; sendMessage makes the engine's handler the target.
        // what chooses the engine's action and obj carries the task, if any.
        manager.handler.sendMessage(Message.obtain(null, what, obj));
    }

    void setMaxDownloadCount(int count) throws InterruptedException {
        // The limit is written to the shared config, then message 11 makes the engine apply it.
        // Waiting on handled means the limit is in force when this returns.
        ConfigHolder.getConfig().maxDownloadCount = count;
        send(11, null);
        handled();
    }

    /** Holds transfers: readers stop after their next read, and threads at their next save. */
    void closeGate() {
        // Only a flag write with nothing to wake. Readers and threads see it at their next step.
        manager.pauseFlag.paused = true;
    }

    void openGate() {
        manager.pauseFlag.paused = false;
        // notifyAll needs the pauseFlag monitor and wakes every waiter. The flag is cleared first,
        // so a woken waiter does not wait again.
        synchronized (manager.pauseFlag) {
            manager.pauseFlag.notifyAll();
        }
    }

    /** Starts the game with transfers held, and lets them step until part of it is written. */
    DownloadBean heldPartWay(GameInfo game) throws Exception {
        // The gate closes before the task starts, so the transfer is held from its first read and
        // the test can act on it while it is running.
        closeGate();
        AppLauncher.handleAppState(app, game);
        // Waits for the start to be handled so the task is in taskQueue before getTask.
        handled();
        DownloadBean running = manager.taskQueue.getTask(game.getKey());
        // Each notice lets the held reader and thread take one more step.
        waitUntil("part of it is written", () -> {
            synchronized (manager.pauseFlag) {
                manager.pauseFlag.notifyAll();
            }
            // Stops as soon as any bytes are counted. The task stays held afterwards because the
            // gate is still closed.
            return running.downloadedBytes > 0;
        });
        return running;
    }

    /** The game downloaded to the end, as handleAppState starts it. */
    GameInfo downloaded(int index) throws Exception {
        GameInfo game = game(index);
        AppLauncher.handleAppState(app, game);
        // Waits on the stored row rather than the listener. Tests check what the listener was told
        // separately.
        waitUntil("it is stored finished", () -> storedAs(game, TaskState.STATE_FINISH));
        return game;
    }

    void wifi(boolean on) {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A connected active network of type Wi-Fi or mobile. The Wi-Fi queue gives its task back
        // when this is not Wi-Fi, as the Wi-Fi test shows.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                on ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
    }

    @Test
    public void startFetchesTheGameIntoTheAppFolderStoresItFinishedAndTellsListeners() throws Exception {
        GameInfo game = downloaded(1);
        File file = new File(game.savePath, game.fileName);
        assertArrayEquals(apk(1), Files.readAllBytes(file.toPath()));
        assertTrue(file.getParent().endsWith("/shenyou/app"));
        // Both size and downloadedBytes must equal the file's length for the stored row to show a
        // whole download.
        assertEquals(file.length(), stored(game).size);
        assertEquals(file.length(), stored(game).downloadedBytes);
        waitUntil("listeners are told", () -> listener.told(game.appId, TaskState.STATE_FINISH));
    }

    @Test
    public void pauseKeepsTheTmpFileAndLengthAndStartingAgainResumesFromThereToAWholeFile() throws Exception {
        GameInfo game = game(0);
        // The part already written lives in the task key's .tmp file in the save folder until the
        // download finishes.
        File tmp = new File(game.savePath, game.getKey() + ".tmp");
        DownloadBean running = heldPartWay(game);
        long written = running.downloadedBytes;
        // Message 5 with the running bean pauses that task. handled makes sure the pause is
        // applied while the gate still holds the transfer.
        send(5, running);
        handled();
        // Opening the gate lets the held reader and thread reach the pause and save their count.
        openGate();
        waitUntil("it is stored paused", () -> storedAs(game, TaskState.STATE_PAUSE) && manager.taskQueue.normalTaskCount() == 0);
        long kept = stored(game).downloadedBytes;
        // The saved count can exceed the count seen while held, since a held thread may take one
        // more step, but it must stay short of the whole file.
        assertTrue(kept >= written && kept < apk(0).length);
        assertTrue(tmp.length() >= kept);
        assertFalse(new File(game.savePath, game.fileName).exists());

        // Marks the part already downloaded: a resume keeps it, a restart from zero would not.
        byte[] part = Files.readAllBytes(tmp.toPath());
        part[0] ^= (byte) 0xff;
        Files.write(tmp.toPath(), part);
        AppLauncher.handleAppState(app, game);
        waitUntil("it is stored finished", () -> storedAs(game, TaskState.STATE_FINISH));
        byte[] whole = apk(0);
        whole[0] ^= (byte) 0xff;
        assertArrayEquals(whole, Files.readAllBytes(new File(game.savePath, game.fileName).toPath()));
        assertFalse(tmp.exists());
    }

    @Test
    public void aHeldReaderLetsItsBuffersBeClearedWithoutWaitingForTheResume() throws Exception {
        heldPartWay(game(0));
        // Gives the reader time to reach its held wait before clearBuffers is tried.
        Thread.sleep(300);
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Only readers whose owner thread is still alive are tried, which skips readers left
            // from earlier tasks.
            if (thread instanceof DownloadReader && ((DownloadReader) thread).owner.isAlive()) {
                // Runs on its own thread, so a call that blocks until the resume shows up as a
                // thread still alive after 5 seconds instead of hanging the test.
                Thread clearing = new Thread(((DownloadReader) thread)::clearBuffers);
                clearing.start();
                clearing.join(5000);
                assertFalse("clearBuffers waits for the resume", clearing.isAlive());
            }
        }
    }

    @Test
    public void aResumeThatGetsTheWholeFileWritesItFromTheStart() throws Exception {
        byte[] whole = apk(7);
        // A server that sends the whole file, whatever Range asks for.
        String server = TestHost.serve(exchange -> {
            // Status 200 with the full length, rather than 206, tells the client that the body is
            // the whole file and not the requested range.
            exchange.sendResponseHeaders(200, whole.length);
            exchange.getResponseBody().write(whole);
            exchange.close();
        });
        GameInfo game = game(7);
        game.url = server + "/game.apk";
        // A row stored paused at 100 bytes, together with a .tmp holding those 100 bytes, makes
        // the start below a resume.
        DownloadBean part = game.copy();
        part.setDownloadedBytes(100);
        part.setState(TaskState.STATE_PAUSE);
        DownloadDao.saveDownload(app, part, false);
        new File(game.savePath).mkdirs();
        Files.write(new File(game.savePath, game.getKey() + ".tmp").toPath(), Arrays.copyOf(whole, 100));
        // Message 10 queues the game on the Wi-Fi queue, which runs only on Wi-Fi, so Wi-Fi is
        // switched on first.
        wifi(true);
        send(10, game);
        waitUntil("it is stored finished", () -> storedAs(game, TaskState.STATE_FINISH));
        // Had the whole body been appended after the 100 kept bytes, the file would be 100 bytes
        // too long. Equality with whole shows it was written from byte 0.
        assertArrayEquals(whole, Files.readAllBytes(new File(game.savePath, stored(game).fileName).toPath()));
    }

    @Test
    public void aFileOverTwoGigabytesKeepsItsWholeSize() throws Exception {
        // 2^31 + 4096 = 2147487744, which is 4097 more than Integer.MAX_VALUE. Held in an int, it
        // would wrap to -2147479552.
        long size = (1L << 31) + 4096;
        String server = TestHost.serve(exchange -> {
            exchange.sendResponseHeaders(200, size);
            try {
                // Only 300 KB is sent over about 30 seconds, far short of the announced length, so
                // the task is still running when it is paused.
                for (int i = 0; i < 300; i++) {
                    exchange.getResponseBody().write(new byte[1024]);
                    exchange.getResponseBody().flush();
                    Thread.sleep(100);
                }
            } catch (IOException | InterruptedException e) {
                // the download was paused
            }
            exchange.close();
        });
        GameInfo game = game(12);
        game.url = server + "/big.apk";
        AppLauncher.handleAppState(app, game);
        // Waits for the length announced by the server to reach the stored row. The == against the
        // long size fails if it was cut down anywhere.
        waitUntil("its size is stored", () -> stored(game) != null && stored(game).size == size);
        handled();
        // Pausing stops the slow transfer, and the size must still be whole in the row saved on
        // pause.
        send(5, manager.taskQueue.getTask(game.getKey()));
        waitUntil("it is stored paused", () -> storedAs(game, TaskState.STATE_PAUSE));
        assertEquals(size, stored(game).size);
    }

    @Test
    public void aDownloadFinishedInTheVendorFolderIsNotWritableByOthersOnEitherQueue() throws Exception {
        GameInfo normal = game(2);
        GameInfo onWifi = game(5);
        // Both downloads are sent to the app folder under Config.storageDir, whose files'
        // permissions are checked below.
        normal.setSavePath(Config.storageDir + "/app/");
        onWifi.setSavePath(Config.storageDir + "/app/");
        AppLauncher.handleAppState(app, normal);
        waitUntil("it is stored finished", () -> storedAs(normal, TaskState.STATE_FINISH));
        // The Wi-Fi queue starts only once no other download runs.
        settle();
        wifi(true);
        send(10, onWifi);
        waitUntil("it is stored finished", () -> storedAs(onWifi, TaskState.STATE_FINISH));
        for (GameInfo game : new GameInfo[] {normal, onWifi}) {
            Set<PosixFilePermission> mode = Files.getPosixFilePermissions(
                    new File(stored(game).savePath, stored(game).fileName).toPath());
            // Each finished file must be readable by others and writable by neither group nor
            // others, whichever queue wrote it.
            assertTrue(mode.contains(PosixFilePermission.OTHERS_READ));
            assertFalse(mode.contains(PosixFilePermission.OTHERS_WRITE));
            assertFalse(mode.contains(PosixFilePermission.GROUP_WRITE));
        }
    }

    @Test
    public void aFinishedTaskWhoseFileIsGoneDownloadsAgainAndMessage4ResetsATaskAndItsFiles() throws Exception {
        GameInfo game = downloaded(2);
        File file = new File(game.savePath, game.fileName);
        assertTrue(file.delete());
        // As the app holds it after being told: finished.
        DownloadBean finished = stored(game);
        AppLauncher.handleAppState(app, finished);
        // A finished bean whose file was deleted makes handleAppState fetch the game again rather
        // than install or launch it.
        waitUntil("it is downloaded again", () -> storedAs(game, TaskState.STATE_FINISH) && file.exists());
        assertArrayEquals(apk(2), Files.readAllBytes(file.toPath()));

        GameInfo other = game(3);
        // Held so that the second game is still running when message 4 arrives.
        closeGate();
        AppLauncher.handleAppState(app, other);
        File tmp = new File(other.savePath, other.getKey() + ".tmp");
        waitUntil("it downloads", () -> listener.told(other.appId, TaskState.STATE_DOWNING) && tmp.exists());
        DownloadBean reset = other.copy();
        // STATE_INIT with the CHILD_INIT_DELETE_FILE flag, sent as message 4, resets the task and
        // removes its files. A fresh copy of the game is sent, not the running bean.
        reset.setStateFlags(TaskState.STATE_INIT, ChildState.CHILD_INIT_DELETE_FILE.code);
        send(4, reset);
        handled();
        // The gate opens only after the reset is handled, so the held thread wakes to a task
        // already removed and a deleted .tmp.
        openGate();
        assertFalse(tmp.exists());
        assertNull(manager.taskQueue.getTask(other.getKey()));
        waitUntil("listeners are told it is reset", () -> listener.told(other.appId, TaskState.STATE_INIT));
    }

    @Test
    public void queueMessagesApplyTheLimitPauseEveryRunningTaskAndResumeAStoredOne() throws Exception {
        GameInfo first = game(4);
        GameInfo second = game(5);
        // With a limit of 1, the second task has to wait.
        setMaxDownloadCount(1);
        closeGate();
        AppLauncher.handleAppState(app, first);
        AppLauncher.handleAppState(app, second);
        waitUntil("the first downloads", () -> listener.told(first.appId, TaskState.STATE_DOWNING));
        // Half a second gives the second task time to start if the limit were not kept. It must
        // still be STATE_WAITING.
        Thread.sleep(500);
        assertEquals(TaskState.STATE_WAITING, TaskState.fromValue(manager.taskQueue.getTask(second.getKey()).state));

        // Raising the limit through message 11 starts the waiting task with no other action.
        setMaxDownloadCount(2);
        waitUntil("the second downloads too", () -> listener.told(second.appId, TaskState.STATE_DOWNING));

        // Message 6 pauses every running task. It is handled before the gate opens, so both tasks
        // are paused while held.
        send(6, null);
        handled();
        openGate();
        assertTrue(storedAs(first, TaskState.STATE_PAUSE));
        assertTrue(storedAs(second, TaskState.STATE_PAUSE));
        assertEquals(0, manager.taskQueue.normalTaskCount());

        // Message 12 with the second game resumes only that stored task, and the first stays
        // paused.
        send(12, second);
        waitUntil("the stored one is resumed to the end", () -> storedAs(second, TaskState.STATE_FINISH));
        assertArrayEquals(apk(5), Files.readAllBytes(new File(second.savePath, second.fileName).toPath()));
        assertTrue(storedAs(first, TaskState.STATE_PAUSE));
    }

    @Test
    public void wifiTasksDownloadOnWifiWithUsableStorageAndMessage9ClearsTheQueue() throws Exception {
        GameInfo game = game(6);
        wifi(true);
        send(10, game);
        waitUntil("it is stored finished", () -> storedAs(game, TaskState.STATE_FINISH));
        assertArrayEquals(apk(6), Files.readAllBytes(new File(game.savePath, game.fileName).toPath()));
        // The stored priority records that the task ran on the Wi-Fi queue.
        assertEquals(NetworkType.wifi, stored(game).getPriority());

        GameInfo waiting = game(7);
        wifi(false);
        send(10, waiting);
        // The Wi-Fi thread takes it and, finding no Wi-Fi, gives it back and ends.
        waitUntil("off Wi-Fi it waits in the queue", () -> manager.taskQueue.wifiWaitingCount() == 1
                && manager.taskQueue.isWifiIdle() && Thread.getAllStackTraces().keySet().stream()
                        .noneMatch(thread -> thread instanceof WifiDownloadThread));
        // Message 9 empties the Wi-Fi queue, and no file is ever created for the removed task.
        send(9, null);
        handled();
        assertEquals(0, manager.taskQueue.wifiWaitingCount());
        assertNull(manager.taskQueue.getWifiTask(waiting.getKey()));
        assertFalse(new File(waiting.savePath, waiting.fileName).exists());
    }

    @Test
    public void aMissingLinkEndsFailedWithTheNetworkErrorFlag() throws Exception {
        GameInfo game = game(8);
        // A path the server does not hold, so the fetch fails.
        game.url = TestHost.store().url() + "/files/missing.apk";
        AppLauncher.handleAppState(app, game);
        waitUntil("it is stored failed", () -> storedAs(game, TaskState.STATE_FAILED)
                && listener.told(game.appId, TaskState.STATE_FAILED));
        DownloadBean failed = stored(game);
        // ChildState.maskToShort gives the part of the state value that hasFlag tests for
        // CHILD_FAILED_NET_ERR.
        assertTrue(ChildState.hasFlag(ChildState.maskToShort(failed.state), ChildState.CHILD_FAILED_NET_ERR));
    }

    @Test
    public void aFolderThatCannotBeMadeMovesTheDownloadTooLittleSpaceQueuesNothingNoNetworkIsSaidAndNoStorageUsesTheFilesFolder() throws Exception {
        GameInfo moved = game(10);
        File file = new File(app.getFilesDir(), "file");
        assertTrue(file.createNewFile());
        // A plain file named file sits where the folder would go, so the folder cannot be made.
        // The stored savePath shows the download moved to StorageUtils.getAppDirectory.
        moved.setSavePath(file.getPath() + "/app/");
        AppLauncher.handleAppState(app, moved);
        waitUntil("it is stored finished", () -> storedAs(moved, TaskState.STATE_FINISH));
        assertEquals(StorageUtils.getAppDirectory(), stored(moved).savePath);


        GameInfo game = game(9);
        String folder = new File(game.savePath).getPath();
        // The save folder now reports only 100 free blocks, too little space, so handleAppState
        // must store nothing and queue nothing.
        ShadowStatFs.registerStats(folder, 1000, 100, 100);
        AppLauncher.handleAppState(app, game);
        handled();
        assertNull(stored(game));
        assertNull(manager.taskQueue.getTask(game.getKey()));

        ShadowStatFs.unregisterStats(folder);
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the net_is_error toast is already shown when handleAppState
        // returns, before any message is handled.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        AppLauncher.handleAppState(app, game);
        assertEquals(app.getString(R.string.net_is_error), ShadowToast.getTextOfLatestToast());
        handled();
        assertNull(stored(game));

        ShadowStatFs.reset();
        // With external storage unmounted, a new GameInfo takes StorageUtils.getDownloadDirectory
        // as its savePath.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        assertEquals(StorageUtils.getDownloadDirectory(), new GameInfo().savePath);
    }

    @Test
    public void aFinishedGameLaunchesWhenInstalledAndOpensTheInstallerWhenNot() throws Exception {
        GameInfo game = downloaded(11);
        DownloadBean finished = stored(game);

        // Not yet installed, a finished bean opens the installer: an ACTION_VIEW intent with the
        // APK MIME type on the file's path.
        AppLauncher.handleAppState(app, finished);
        Intent installer = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertEquals(new File(finished.savePath, finished.fileName).getPath(), installer.getData().getPath());

        // Once the package is installed with a launcher activity, the same call starts that
        // activity instead.
        ComponentName main = TestHost.install(game);
        AppLauncher.handleAppState(app, finished);
        assertEquals(main, shadowOf(app).getNextStartedActivity().getComponent());
    }
}
