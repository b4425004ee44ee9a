/*
 * Provides one process-wide ThreadPoolExecutor: from HONEYCOMB on it reuses AsyncTask's shared
 * pool, and otherwise it builds its own. With either pool, a task submitted to a full queue evicts
 * the oldest queued task instead of being rejected.
 */
package com.lorronex.thread;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Build;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

@SuppressLint("NewApi")
public final class TaskExecutor {
    public static  ThreadPoolExecutor executor;
    public static BlockingQueue workQueue;

    static {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && AsyncTask.THREAD_POOL_EXECUTOR instanceof ThreadPoolExecutor) {
            executor = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
            // This changes the rejection policy of the shared AsyncTask pool, so every AsyncTask
            // in the process is affected.
            executor.setRejectedExecutionHandler(new ThreadPoolExecutor.DiscardOldestPolicy());
            workQueue = executor.getQueue();
        } else {
            workQueue = new LinkedBlockingQueue(10);
            LowVersionThreadFactory threadFactory = new LowVersionThreadFactory();
            // Keeps 5 core threads and up to 128 in all, and idle extra threads end after 5
            // seconds; with the 10-slot queue, threads beyond the fifth are created only once 10
            // tasks are waiting.
            executor = new ThreadPoolExecutor(5, 128, 5L, TimeUnit.SECONDS, workQueue, threadFactory , new ThreadPoolExecutor.DiscardOldestPolicy());
        }
    }

    @SuppressLint("NewApi")
	public static void execute(Runnable runnable) {
        executor.execute(runnable);
    }
}
