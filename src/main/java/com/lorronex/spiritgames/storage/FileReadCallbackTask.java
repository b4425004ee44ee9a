/*
 * Delivers the text read by a FileReadTask to its listener. FileReadTask posts it to the main
 * looper, and only when the listener is non-null.
 */
package com.lorronex.spiritgames.storage;

final class FileReadCallbackTask implements Runnable {

    final FileReadTask task;
    final String content;

    FileReadCallbackTask(final FileReadTask task, final String content) {
        this.task = task;
        this.content = content;
    }

    @Override
    public final void run() {
        task.listener.onReadComplete(content);
    }
}
