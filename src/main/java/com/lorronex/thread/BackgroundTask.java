/*
 * Runs a Runnable either through the shared SerialExecutor, which caps pooled tasks, or directly
 * on TaskExecutor's pool.
 */
package com.lorronex.thread;

public abstract class BackgroundTask implements Runnable {
    public static void run(final Runnable runnable, boolean serial) {
        if (serial) {
            serialExecutor.execute(runnable);
        } else {
            TaskExecutor.execute(runnable);
        }
    }

    private static final SerialExecutor serialExecutor = new SerialExecutor();

}
