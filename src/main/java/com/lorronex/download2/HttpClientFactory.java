/*
 * Builds a new http client on every call for the download threads, using one configured timeout
 * for both connecting and reading from the socket.
 */
package com.lorronex.download2;

import android.content.Context;

import com.lorronex.util.ConfigHolder;

import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.client.config.RequestConfig;
import cz.msebera.android.httpclient.impl.client.HttpClientBuilder;

/**
 * Builds the download threads' http clients.
 */
final class HttpClientFactory {

    /**
     * Connect and read timeouts are ConfigHolder's timeout, in seconds.
     */
    static HttpClient create(Context context) {
        // Seconds become milliseconds, so a timeout of 15 gives 15000; in the http library a
        // timeout of 0 means no limit.
        final int timeoutMs = ConfigHolder.getConfig().timeout * 1000;
        final RequestConfig config = RequestConfig.custom()
                .setConnectTimeout(timeoutMs)
                .setSocketTimeout(timeoutMs)
                .build();
        return HttpClientBuilder.create().setDefaultRequestConfig(config).build();
    }
}
