package com.lorronex.download2;

import java.util.LinkedList;

/** 下载队列状态 */
final class QueueStats {
    /** 字段，队列状态 */
    LinkedList<Sample> items;
    /** 字段，下载总字节 */
    long totalBytes;
    /** 字段，下载耗时纳秒 */
    long totalNanos;

    QueueStats() {
        // Starts with no items and zero totals.
        items = new LinkedList<Sample>();
        totalBytes = 0L;
        totalNanos = 0L;
    }
}
