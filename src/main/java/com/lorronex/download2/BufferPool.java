/*
 * Keeps up to four 8192-byte PooledBuffer objects for reuse behind a weakly referenced singleton.
 * obtain hands out a pooled buffer or a new one, and recycle resets length before pooling.
 */
package com.lorronex.download2;

import java.lang.ref.WeakReference;
import java.util.LinkedList;

public final class BufferPool {

	private static WeakReference<BufferPool> instanceRef;
	private LinkedList<PooledBuffer> pool;

	private BufferPool() {
		pool = new LinkedList<PooledBuffer>();
	}

	public static synchronized BufferPool getInstance() {
		if (instanceRef == null) {
			instanceRef = new WeakReference<BufferPool>(new BufferPool());
		}

		// Once garbage collection clears the reference, a new empty pool takes its place.
		BufferPool instance = instanceRef.get();
		if (instance == null) {
			instance = new BufferPool();
			instanceRef = new WeakReference<BufferPool>(instance);
		}

		return instance;
	}

	public final void recycle(PooledBuffer obj) {
		synchronized (this) {
			if (pool.size() < 4) {
				obj.length = 0;
				pool.add(obj);
			}
		}
	}

	public final PooledBuffer obtain() {
		PooledBuffer buffer;
		synchronized (this) {
			buffer = pool.poll();
		}

		return buffer != null ? buffer : new PooledBuffer();
	}
}
