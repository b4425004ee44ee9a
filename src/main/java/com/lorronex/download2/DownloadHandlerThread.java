/*
 * Runs a named HandlerThread whose Looper backs the manager's DownloadHandler; start() installs
 * that handler in manager.handler, so anything sending through manager.handler needs start() to
 * have run first.
 */
package com.lorronex.download2;

import android.os.HandlerThread;

/**
 * 使用HandlerThread 启动处理线程，用于消息队列的处理；
 *
 */
final class DownloadHandlerThread extends HandlerThread {
	
	final DownloadManager manager;
	public DownloadHandlerThread(DownloadManager manager, String name) {
		super(name);
		this.manager = manager;
	}

	/** 启动线程后，用其Looper 创建消息处理器 */
	@Override 
    public final synchronized void start() {
		super.start();
		// getLooper() waits until the new thread has its Looper. manager.handler stays unset until
		// start() returns.
		this.manager.handler = new DownloadHandler(this.getLooper(), this.manager.context, this.manager);
	}

}
