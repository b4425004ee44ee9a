/*
 * Runnable that gathers download beans by key from the database and from the in-memory normal
 * queue, as picked by bits in flags, and hands the merged list to the listener. With flags fixed
 * at 1, only the queue branch runs.
 */
package com.lorronex.download2;

import android.content.Context;

import com.lorronex.download.DownloadColumn;
import com.lorronex.download.DownloadDao;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 内部使用，启动线程读取下载信息
 *
 */
final class TaskLoader implements Runnable {
	/** 参数，上下文 */
	final Context context;
	/** 参数，加载列表回调 */
	final Listener callback;
	/** 字段，加载标志：1 读取内存队列，2 读取数据库 */
    final int flags = 1;

	TaskLoader(Context context, Listener callback) {
		this.context = context;
		this.callback = callback;
	}

	/** 启动线程读取下载信息 */
	@Override
	public final void run() {
		// Keyed by bean key so each task appears once; a queue entry put later replaces a database
		// row with the same key.
		HashMap<String, DownloadBean> beans = new HashMap<String, DownloadBean>();
		if ((flags & 2) > 0) {
			// Matches wifi rows whose state lies in [0x60000, 0x70000), the finished range
			// whatever the low 16 bits hold, plus every normal row.
			List<DownloadBean> tmp = DownloadDao.queryList(context,
					"(" + DownloadColumn.DOWNLOAD_TYPE.columnName + "==? and "
							+ DownloadColumn.DOWNLOAD_STATE.columnName
							+ ">=? and "
							+ DownloadColumn.DOWNLOAD_STATE.columnName + "<?)"
							+ " or "
							+ DownloadColumn.DOWNLOAD_TYPE.columnName + "==?",
					new String[] { String.valueOf(NetworkType.wifi.value),
							String.valueOf(TaskState.STATE_FINISH.value),
							String.valueOf(TaskState.STATE_FINISH.value
									+ TaskState.STATE_WAITING.value),
							String.valueOf(NetworkType.normal.value) });
			if (tmp != null && !tmp.isEmpty()) {
				for (DownloadBean item:tmp) {
					beans.put(item.getKey(), item);
				}
			}
		}
		if ((flags & 1) > 0) {
			DownloadManager manager = DownloadManager.peekInstance();
			// Skipped when peekInstance returns null.
			if (manager != null) {
				// 队列读取
                DownloadBean[] queues = manager.taskQueue.getAllNormal();
                if (queues.length > 0) {
                    for (int i = queues.length - 1; i >= 0; i --) {
                        beans.put(queues[i].getKey(), queues[i]);
                    }
                }
			}
		}
		// The listener is not called at all when nothing was found.
		if (!beans.isEmpty()) {
		    final List<DownloadBean> tmp = new ArrayList<DownloadBean>();
		    for (DownloadBean item:beans.values()) {
		        tmp.add(item);
		    }
            if (!tmp.isEmpty()) {
                DownloadManager.dispatchToListener(callback, tmp);
            }
		}
	}
}
