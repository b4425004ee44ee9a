/*
 * One measurement: elapsed nanoseconds paired with the number of bytes counted.
 */
package com.lorronex.download2;

final class Sample {

    public Sample(long nanos, int bytes) {
        this.nanos = nanos;
        this.bytes = bytes;
    }

    /** 字段，耗时纳秒 */
    public long nanos;
    /** 字段，字节数量 */
    public int bytes;
}
