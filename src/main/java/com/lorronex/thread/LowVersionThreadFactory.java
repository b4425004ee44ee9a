/*
 * Creates unstarted threads named "thread_low_version" for TaskExecutor's self-built pool on older
 * platform versions.
 */
package com.lorronex.thread;

import java.util.concurrent.ThreadFactory;

final class LowVersionThreadFactory implements ThreadFactory {
    @Override
    public final Thread newThread(Runnable runnable) {
        return new Thread(runnable,"thread_low_version");
    }

}
