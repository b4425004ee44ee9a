package com.lorronex.util;

/**
 * Plain mutable holder; any caller can change these values.
 */
public final class RetryConfig {

    public   int  timeout = 10 ; //超时时间
    public    int retryCount = 3; //重试次数

}
