/*
 * Shared pause switch whose monitor readers wait on while paused is true.
 */
package com.lorronex.download2;

public final class PauseFlag {

    public volatile boolean paused;


    public PauseFlag() {
        // do nothing
    }
}
