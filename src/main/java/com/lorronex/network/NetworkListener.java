/*
 * Callback that receives a network type from NetworkChangeReceiver, or -1 when no network is
 * available.
 */
package com.lorronex.network;

public interface NetworkListener {
    void onNetworkChanged(int networkType);
}
