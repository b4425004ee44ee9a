/*
 * Sends each task to TaskExecutor's pool wrapped in a SerialRunnable while fewer than four wrapped
 * tasks are running, and otherwise runs it on a new dedicated thread. activeCount is static, so
 * all instances share one limit.
 */
package com.lorronex.thread;

import java.util.concurrent.Executor;

final class SerialExecutor implements Executor {

    SerialExecutor() {
    }

    private  synchronized  void  dispatch(final  Runnable runnable){
        TaskExecutor.execute(runnable);
    }

     synchronized  void  updateActiveCount(boolean increase){
        if(increase)
            activeCount++;
        else
            activeCount--;
    }

    @Override
    public final  synchronized  void execute(final  Runnable runnable) {
        // The count rises only once a pooled task starts, so five tasks submitted before any of
        // them starts all go to the pool.
        if(activeCount < MaxActiveCount)
            dispatch(new SerialRunnable(this,runnable));
        else{
            Thread thread = new Thread(new ExecutorRunnable(this,runnable));
            thread.start();
        }
    }

    public   static    int    activeCount = 0;
    private static final int MaxActiveCount  = 4;

}
