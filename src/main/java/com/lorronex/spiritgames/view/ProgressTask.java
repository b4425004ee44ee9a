/*
 * A Runnable that shows its message as a short toast on the given activity. Because run reads the
 * field each time, the message can be changed between posts.
 */
package com.lorronex.spiritgames.view;

import android.app.Activity;
import android.widget.Toast;

/**
 * Shows its message on the activity; run it on the UI thread.
 */
public final class ProgressTask implements Runnable {

    private final Activity activity;
    public String message;
    public int progress;

    public ProgressTask(Activity activity, String message) {
        this.activity = activity;
        this.message = message;
    }

    @Override
    public final void run() {
        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
    }
}
