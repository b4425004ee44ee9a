/*
 * Reads connectivity through the system ConnectivityManager. isNetworkAvailable builds on
 * getActiveNetworkInfo and is true only when a network exists and reports itself connected.
 */
package com.lorronex.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class NetworkUtils {

    /**
     * The active network, or null when there is none.
     */
    public static NetworkInfo getActiveNetworkInfo(final Context context) {
        return ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
                .getActiveNetworkInfo();
    }

    /**
     * True when the active network is connected.
     */
    public static boolean isNetworkAvailable(final Context context) {
        final NetworkInfo info = getActiveNetworkInfo(context);
        // A network that exists but is still connecting, or has disconnected, gives false, as does
        // no network at all.
        return info != null && info.isConnected();
    }
}
