/*
 * Unchecked exception built with or without a detail message; it adds no fields.
 */
package com.lorronex.download2;

final class DownloadStateException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public DownloadStateException(String detailMessage) {
        super(detailMessage);
    }
	
	public DownloadStateException() {
    }
}
