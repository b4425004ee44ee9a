/*
 * Checked exception that can be created with or without a detail message.
 */
package com.lorronex.spiritgames.storage;

public final class StorageException extends Exception {

    private static final long serialVersionUID = 3488186317419292277L;

    public StorageException() {

    }

    public StorageException(String detailMessage) {
        super(detailMessage);
    }

}
