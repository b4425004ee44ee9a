/*
 * Writes its content as the whole of a file named fileName inside AppPaths.jsonDir, creating the
 * directory first if needed.
 */
package com.lorronex.spiritgames.storage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import com.lorronex.util.Logger;

final class FileWriteTask implements Runnable {

    final String fileName;
    final String content;

    FileWriteTask(final String fileName, final String content) {
        this.fileName = fileName;
        this.content = content;
    }

    @Override
    public final void run() {
        final String path = AppPaths.jsonDir;
        File file = new File(path);
        if (!file.exists()) {
            file.mkdirs();
        }
        file = new File(path, fileName);
        // Deleting the old file first makes the append-mode stream below start from an empty file,
        // so the content replaces earlier data rather than extending it.
        if (file.exists()) {
            file.delete();
        }
        FileOutputStream os = null;
        try {
            file.createNewFile();
            os = new FileOutputStream(file, true);
            os.write(content.getBytes());
        } catch (final IOException e) {
            // Errors are only logged, and the caller gets no sign that the write failed.
            Logger.printError(e);
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (final IOException e2) {
                    Logger.printError(e2);
                }
            }
        }
    }
}
