/*
 * Reads a whole text file on whichever thread runs it, then hands the text to a ReadCallback on
 * the main thread through FileReadCallbackTask.
 */
package com.lorronex.spiritgames.storage;

import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

import com.lorronex.util.Logger;

public final class FileReadTask implements Runnable {
    final File file;
    final ReadCallback listener;

    public FileReadTask(final File file, final ReadCallback listener) {
        this.file = file;
        this.listener = listener;
    }

    @Override
    public final void run() {
        BufferedReader reader = null;
        final StringBuilder builder = new StringBuilder();
        String line = null;
        try {
            reader = new BufferedReader(new FileReader(file));
            // readLine drops line breaks, so lines are joined with nothing between them. For
            // example, "a\nb" is delivered as "ab".
            while ((line = reader.readLine()) != null) {
                builder.append(line);
            }
        } catch (final IOException e1) {
            // A missing or unreadable file still produces a callback, with "" or with whatever was
            // read before the error.
            Logger.printError(e1);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (final IOException e2) {
                    Logger.printError(e2);
                }
            }
        }

        final String json = builder.toString();
        if (listener != null) {
            // Posting to a Handler on the main looper makes onReadComplete run on the UI thread,
            // whatever thread run was called on.
            final Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new FileReadCallbackTask(this, json));
        }
    }
}
