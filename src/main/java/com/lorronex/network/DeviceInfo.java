/*
 * Returns the API level of the running platform, read from Build.VERSION.SDK_INT.
 */
package com.lorronex.network;

import android.os.Build;

public final class DeviceInfo {

    /**
     * The device's Android version, e.g. 35.
     */
    public static int getVersion() {
        return Build.VERSION.SDK_INT;
    }
}
