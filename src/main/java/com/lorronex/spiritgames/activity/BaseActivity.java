/*
 * Common base for the app's activities: it tracks the activity and reports page analytics around
 * the resume and pause lifecycle, and turns the translucent status bar on from KitKat. Messages
 * sent through the ToastCallback methods go to one reused ProgressTask, which is posted to the UI
 * thread. A failed activity launch is caught and reported as a message instead of being thrown.
 */
package com.lorronex.spiritgames.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.WindowManager;

import com.lorronex.spiritgames.R;
import com.lorronex.spiritgames.storage.ActivityTracker;
import com.lorronex.spiritgames.storage.ToastCallback;
import com.lorronex.spiritgames.view.ProgressTask;
import com.umeng.analytics.MobclickAgent;

public abstract class BaseActivity extends Activity implements ToastCallback {
    /**
     * Analytics page key, taken from the runtime subclass, such as "MainActivity".
     */
    protected final String pageName = getClass().getSimpleName();

    private ProgressTask progressTask;
    private boolean enabled = true;

    /**
     * Creates the ProgressTask once and later only resets its message and progress, so every
     * message reuses the same runnable on the UI thread.
     */
    private synchronized void showProgress(String message) {
        if (progressTask == null)
            progressTask = new ProgressTask(this, message);
        else {
            progressTask.message = message;
            progressTask.progress = 0;
        }
        runOnUiThread(progressTask);
    }

    @Override
    public final void showMessageId(int msgId) {
        showMessage(getString(msgId));
    }

    @Override
    public final synchronized void showMessage(String msg) {
        showProgress(msg);
    }

    @Override
    @SuppressLint("InlinedApi")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
    }

    @Override
    protected void onDestroy() {
        // Undoes the addActivity made in onResume.
        ActivityTracker.removeActivity(this);
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Ends the analytics page that onResume started, under the same pageName.
        MobclickAgent.onPageEnd(this.pageName);
        MobclickAgent.onPause(this);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registration happens on every resume, not only on create; onDestroy removes it.
        ActivityTracker.addActivity(this);
        MobclickAgent.onPageStart(this.pageName);
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // super is only called up to Honeycomb, so on later versions the framework writes no view
        // state into outState.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.HONEYCOMB)
            super.onSaveInstanceState(outState);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode, Bundle options) {
        // Any exception from the launch, for example when no activity handles the intent, is
        // turned into a message with the intent's data URI, or "-" when there is none.
        try {
            super.startActivityForResult(intent, requestCode, options);
        } catch (Exception ex) {
            String uri = (intent != null) && (intent.getData() != null) ? intent.getData().toString() : "-";
            showMessage(getString(R.string.failed_open) + "(" + uri + ")");
        }
    }
}
