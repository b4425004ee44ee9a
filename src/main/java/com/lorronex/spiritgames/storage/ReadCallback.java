/*
 * Receives the text of a file read by FileReadTask, on the main thread.
 */
package com.lorronex.spiritgames.storage;

public interface ReadCallback {
    public void onReadComplete(String string);
}
