package com.lorronex.thread;

final class SerialRunnable implements  Runnable {

    SerialRunnable(final  SerialExecutor executor,final  Runnable runnable){
        this.executor = executor;
        this.task =runnable;
    }

    /**
     * Counts the task as active while it runs, and no longer once it ends, even by throwing.
     */
    @Override
    public final   void run() {
            this.executor.updateActiveCount(true);
            try {
                this.task.run();
            } finally {
                this.executor.updateActiveCount(false);
            }
    }

    final SerialExecutor executor;
    final Runnable task;
}
