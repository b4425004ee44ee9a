package com.lorronex.thread;

final class SerialRunnable implements  Runnable {

    SerialRunnable(final  SerialExecutor executor,final  Runnable runnable){
        this.executor = executor;
        this.task =runnable;
    }

    /**
     * Counts the task as active while it runs; if the task throws, the decrement is skipped.
     */
    @Override
    public final   void run() {
            this.executor.updateActiveCount(true);
            this.task.run();
            this.executor.updateActiveCount(false);
    }

    final SerialExecutor executor;
    final Runnable task;
}
