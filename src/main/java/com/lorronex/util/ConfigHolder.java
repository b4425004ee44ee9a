/*
 * Exposes one shared RetryConfig instance, created when the class loads.
 */
package com.lorronex.util;

public final class ConfigHolder {
    public static RetryConfig getConfig(){
        return config;
    }

    private static final RetryConfig config = new RetryConfig();
}
