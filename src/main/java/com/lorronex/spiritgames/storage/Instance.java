package com.lorronex.spiritgames.storage;

public final class Instance {

    private Instance() {
    }

    /**
     * Package-level route to the private constructor, used by InstanceHolder.
     */
    Instance(byte b) {
        this();
    }
}
