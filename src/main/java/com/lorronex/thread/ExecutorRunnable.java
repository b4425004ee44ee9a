/*
 * Wraps a task for SerialExecutor's overflow threads and runs it without touching the executor's
 * active count.
 */
package com.lorronex.thread;

final class ExecutorRunnable implements Runnable {

    ExecutorRunnable(final SerialExecutor executor, final  Runnable runnable){
        this.executor = executor;
        this.task = runnable;
    }

    @Override
    public final  void run() {
        this.task.run();
    }

    final SerialExecutor executor;
    final Runnable task;
}
