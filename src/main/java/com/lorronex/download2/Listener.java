package com.lorronex.download2;

import java.util.List;

/**
 * 下载监听器
  */
public interface Listener {
	/** 读取完成队列信息 */
	public void onTasksReady(List tasks);
}
