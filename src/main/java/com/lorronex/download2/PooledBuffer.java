/*
 * Reusable 8192-byte array plus a count of bytes in use.
 */
package com.lorronex.download2;

final class PooledBuffer {

	public byte[] data;
	public int length;

	PooledBuffer() {
		data = new byte[8192];
		length = 0;
	}
}
