/*
 * Unchecked exception that can be built with or without a detail message.
 */
package com.lorronex.download2;

final class DownloadException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public DownloadException(String detailMessage) {
        super(detailMessage);
    }
	
	public DownloadException() {
    }
}
