package com.lorronex.util;

/**
 * Plain mutable holder; any caller can change these values.
 */
public final class RetryConfig {

    public   int  timeout = 10 ; //超时时间
    public    int retryCount = 3; //重试次数
    public    int maxDownloadCount = 4; //正常下载最大同时下载数
    public    int mobileSizeLimit = 10; //移动网络下载大小上限, 单位 5MB

}
