/*
 * An application subclass that sets the shadowed storage state before LorronexApplication.onCreate
 * runs, so any storage checks made there see mounted storage with free space.
 */
package com.lorronex.spiritgames;

import android.os.Environment;

import com.lorronex.spiritgames.activity.LorronexApplication;

import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/**
 * The host's part of the device, done before LorronexApplication starts: external storage is
 * mounted, and StatFs reports 4 GB on every path, half of it free.
 */
public class HostApplication extends LorronexApplication {
    @Override
    public void onCreate() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats("/", 1000000, 500000, 500000);
        // super.onCreate comes last, so the shadows are in place before it runs.
        super.onCreate();
    }
}
