/*
 * Unchecked exception for failures while writing downloaded data to a file.
 */
package com.lorronex.download2;

final class FileWriteException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public FileWriteException() {
    }

    public FileWriteException(String message) {
        super(message);
    }
}
