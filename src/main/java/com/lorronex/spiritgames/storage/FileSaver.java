/*
 * Writes text to a named file under the JSON directory by handing a FileWriteTask to
 * BackgroundTask. Empty text or an empty name is ignored.
 */
package com.lorronex.spiritgames.storage;

import android.text.TextUtils;

import com.lorronex.thread.BackgroundTask;

public final class FileSaver {

    public static void saveToFile(final String content, final String fileName) {
        if (!TextUtils.isEmpty(content) && !TextUtils.isEmpty(fileName)) {
            BackgroundTask.run(new FileWriteTask(fileName, content), true);
        }
    }
}
