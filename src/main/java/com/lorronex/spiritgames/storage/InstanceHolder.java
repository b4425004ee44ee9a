package com.lorronex.spiritgames.storage;

final class InstanceHolder {
    /**
     * Built once, when InstanceHolder is first loaded; class loading makes this lazy and
     * thread-safe.
     */
    static final Instance instance = new Instance();
}
