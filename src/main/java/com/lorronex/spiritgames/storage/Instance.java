package com.lorronex.spiritgames.storage;

public final class Instance {

    Instance() {
    }
}
