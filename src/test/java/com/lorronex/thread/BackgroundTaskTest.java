/*
 * Checks that serial tasks sent through BackgroundTask all run even when each one throws, and that
 * SerialExecutor.activeCount returns to zero afterwards.
 */
package com.lorronex.thread;

import static com.lorronex.spiritgames.TestHost.waitUntil;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Tasks run one after another through BackgroundTask, as the download engine runs its own.
 */
@RunWith(RobolectricTestRunner.class)
public class BackgroundTaskTest {
    @Test
    public void aSerialTaskThatThrowsNoLongerCountsAsActive() throws Exception {
        CountDownLatch ran = new CountDownLatch(5);
        for (int i = 0; i < 5; i++) {
            BackgroundTask.run(() -> {
                ran.countDown();
                // Each task counts down before it throws, so the latch reaching zero proves that
                // earlier failures don't stop the queue.
                throw new IllegalStateException("the task failed");
            }, true);
        }
        assertTrue(ran.await(10, TimeUnit.SECONDS));
        // The count is polled because it can still be above zero just after the last countDown.
        waitUntil("no task counts as active", () -> SerialExecutor.activeCount == 0);
    }
}
