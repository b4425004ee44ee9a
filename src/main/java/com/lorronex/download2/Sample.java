package com.lorronex.download2;

final class Sample {

    public Sample(long bytes, int time) {
        // The time argument is stored as count.
        this.bytes = bytes;
        this.count = time;
    }

    /** 字段，字节数量 */
    public long bytes;
    /** 字段，总数 */
    public int count;
}
