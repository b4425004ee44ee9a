/*
 * Handles download commands posted as Message codes on the looper given to the constructor,
 * matching each DownloadBean against its stored database record and the TaskQueue held by
 * DownloadManager. Start and resume requests pick up stored progress on a copy of the bean. They
 * then either park the task as paused, waiting for Wi-Fi on mobile data, or pass it to
 * dispatchTask, which saves it, queues it and may start a worker. Pause, reset and Wi-Fi codes
 * change queue state directly. State changes go through scheduleNotify, which batches snapshots
 * for NotifyRunnable to deliver on a separate notify thread.
 */
package com.lorronex.download2;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.lorronex.download.DownloadColumn;
import com.lorronex.download.DownloadDao;
import com.lorronex.util.ConfigHolder;
import com.lorronex.util.PrefKeys;
import com.lorronex.util.PreferenceUtils;
import com.lorronex.network.NetworkChangeReceiver;

import java.util.ArrayList;
import java.util.List;

public final class DownloadHandler extends Handler {

	/**
	 * System.nanoTime of the last post; it starts at 0, so the first delay scheduleNotify computes
	 * is negative.
	 */
	private long lastNotifyNanos;
	/**
	 * Holds the latest copy of each task awaiting delivery; its monitor also guards
	 * notifyScheduled, because this handler's thread adds to it and the notify thread reads it.
	 */
	final List pendingNotices;

	private DownloadManager taskManager;
	private Context context;

	/**
	 * True while notifyRunnable is posted and has not yet run; NotifyRunnable clears it under the
	 * pendingNotices lock.
	 */
	boolean notifyScheduled;

	/**
	 * Set inside NotifyThread.start, so it is non-null once the constructor returns.
	 */
	Handler notifyHandler;

	private Runnable notifyRunnable = new NotifyRunnable(this);

	public DownloadHandler(Looper looper, Context context, DownloadManager taskManager) {
		super(looper);
		this.context = context;
		this.taskManager = taskManager;
		this.pendingNotices = new ArrayList();
		// start() waits in getLooper until the new thread's looper exists and then assigns
		// notifyHandler, so scheduleNotify can post right away.
		NotifyThread thread = new NotifyThread(this, "notifyThread");
		thread.start();
	}

	/**
	 * Saves the task before queueing, so a stored record exists even when addNormal rejects it. A
	 * rejected task is marked failed, and both outcomes are announced. A worker thread starts only
	 * when the normal queue reports a free slot.
	 */
	private void dispatchTask(final DownloadManager taskManager, DownloadBean task, boolean diskOnly) {
		DownloadDao.saveDownload(taskManager.context, task, false);

		if (!taskManager.taskQueue.addNormal(task, diskOnly)) {
			task.setState(TaskState.STATE_FAILED);
			scheduleNotify(task);
		} else {
			scheduleNotify(task);
			if (taskManager.taskQueue.hasNormalSlot()) {
				taskManager.startWorkThread();
			}
		}
	}

	@Override
	public final void handleMessage(Message msg) {
		DownloadBean task;

		switch (msg.what) {
		// Announces the task when its state is waiting, init, finished or failed, or when the
		// normal queue holds its key. Any other state for an unqueued task is dropped without
		// notice.
		case 1: {
			task = (DownloadBean) msg.obj;
			if (task != null) {
				TaskState type = TaskState.fromValue(task.state);
				if (type != TaskState.STATE_WAITING && type != TaskState.STATE_INIT && type != TaskState.STATE_FINISH
						&& type != TaskState.STATE_FAILED && !taskManager.taskQueue.containsNormal(task.getKey())) {
					break;
				}
				scheduleNotify(task);
			}
			break;
		}
		// Restarts from zero. A stored record for the same appId and type is removed along with
		// its cache files, keeping only its size. The queue entry is reset to init with the
		// delete-file flag, and a redownload notice follows.
		case 2: {
			task = (DownloadBean) msg.obj;
			if (task != null) {
				// The request type travels in lastModified, and a retryCount of -1 marks the
				// request as disk-only.
				int requestType = (int) task.lastModified;
				final boolean cacheOnly = task.retryCount == -1;
				task = task.copy();
				DownloadBean cachedTask = DownloadDao.findByFileUid(context, task.appId, task.type);
				if (cachedTask != null) {
					task.setSize(cachedTask.size);
					DownloadDao.removeByFileUid(context, task.appId, task.type);
					DownloadManager.deleteCacheFiles(cachedTask);
					task.setDownloadedBytes(0);
					task.startTime = System.currentTimeMillis();
					this.taskManager.taskQueue.update(
							NetworkType.normal,
							task.getKey(),
							TaskState.STATE_INIT,
							ChildState.CHILD_INIT_DELETE_FILE.code);
					task.setStateFlags(TaskState.STATE_INIT, ChildState.CHILD_INIT_REDOWNLOAD.code);
					scheduleNotify(task);
				} else {
					task.setDownloadedBytes(0);
					task.startTime = System.currentTimeMillis();
				}
				int loadLimit = ConfigHolder.getConfig().mobileSizeLimit;
				// The threshold is mobileSizeLimit times 5 MiB; 20 gives 104,857,600 bytes. It is
				// only compared when the limit is at most 120, where the product (at most
				// 629,145,600) fits in an int.
				int limitBytes = loadLimit * 5 * 1024 * 1024;

				// requestType 1 parks the task paused without queueing it. Type 2 skips the size
				// check. Any other type pauses to wait for Wi-Fi on mobile data when the size
				// exceeds the threshold.
				if (requestType == 1) {
					task.setStateFlags(TaskState.STATE_PAUSE, ChildState.CHILD_EMPTY.code);
					DownloadDao.saveDownload(context, task, false);
					scheduleNotify(task);
				} else if (requestType != 2
						&& NetworkChangeReceiver.getNetworkType() == ConnectivityManager.TYPE_MOBILE && loadLimit <= 120
						&& task.size > limitBytes) {
					task.setStateFlags(TaskState.STATE_PAUSE, ChildState.CHILD_PAUSE_WAIT_WIFI.code);
					DownloadDao.saveDownload(context, task, false);
					scheduleNotify(task);
				} else {
					dispatchTask(taskManager, task, cacheOnly);
				}
			}
			break;
		}
		// Resumes a task. Nothing happens when the key is already queued or the stored record is
		// finished. Stored progress, size and file name are reused only when the save paths match;
		// a different path restarts at zero bytes.
		case 3:
			task = (DownloadBean) msg.obj;
			if (task != null) {
				int requestType = (int) task.lastModified;
				boolean cacheOnly = task.retryCount == -1;
				task = task.copy();
				if (!this.taskManager.taskQueue.containsNormal(task.getKey())) {
					task.setState(TaskState.STATE_WAITING);
					DownloadBean cachedTask = DownloadDao.findByFileUid(context, task.appId, task.type);
					if (cachedTask != null) {
						if (TaskState.fromValue(cachedTask.state) != TaskState.STATE_FINISH) {
							if (TextUtils.equals(cachedTask.savePath, task.savePath)) {
								task.setDownloadedBytes(cachedTask.downloadedBytes);
								task.setSize(cachedTask.size);
								task.setFileName(cachedTask.fileName);
							} else {
								task.setDownloadedBytes(0);
							}
							dispatchTask(taskManager, task, cacheOnly);
						}
					} else {
						task.setDownloadedBytes(0);
						int loadLimit = ConfigHolder.getConfig().mobileSizeLimit;
						int limitBytes = loadLimit * 5 * 1024 * 1024;
						int networkPref = PreferenceUtils.getInt(context, "Preferences",
								PrefKeys.trafficSavingType.key,
								((Integer) PrefKeys.trafficSavingType.defaultValue).intValue());
						// Because && binds tighter than ||, mobile data with traffic-saving type 2
						// pauses the task even when requestType is 2; only requestType 1, tested
						// first, escapes this.
						if (requestType == 1) {
							task.setStateFlags(TaskState.STATE_PAUSE, ChildState.CHILD_EMPTY.code);
							DownloadDao.saveDownload(context, task, false);
							scheduleNotify(task);
						} else if (requestType != 2
								&& NetworkChangeReceiver.getNetworkType() == ConnectivityManager.TYPE_MOBILE
								&& loadLimit <= 120 && task.size > limitBytes
								|| NetworkChangeReceiver.getNetworkType() == ConnectivityManager.TYPE_MOBILE
								&& networkPref == 2) {
							task.setStateFlags(TaskState.STATE_PAUSE, ChildState.CHILD_PAUSE_WAIT_WIFI.code);
							DownloadDao.saveDownload(context, task, false);
							scheduleNotify(task);
						} else {
							dispatchTask(taskManager, task, cacheOnly);
						}
					}
				}
			}
			break;
		// Resets the task to init while keeping the child flags taken from its state. Cache files
		// are deleted only when those flags include the delete-file bit.
		case 4: {
			task = (DownloadBean) msg.obj;
			if (task != null) {
				int stateValue = ChildState.maskToShort(task.state);
				this.taskManager.taskQueue.update(
						NetworkType.normal,
						task.getKey(),
						TaskState.STATE_INIT,
						stateValue);
				if (ChildState.hasFlag(stateValue, ChildState.CHILD_INIT_DELETE_FILE)) {
					DownloadManager.deleteCacheFiles(task);
				}
				scheduleNotify(task);
			}
			break;
		}
		// Batch form of case 3 for each non-null, unqueued bean. With no request type, the size
		// and traffic-saving checks always apply, and nothing is disk-only.
		case 14: {
			DownloadBean[] tasks = ((DownloadBean[]) msg.obj);
			if ((tasks != null) && tasks.length > 0) {
				for (DownloadBean queryTask : tasks) {
					if (queryTask != null && !this.taskManager.taskQueue.containsNormal(queryTask.getKey())) {
						task = queryTask.copy();
						task.setState(TaskState.STATE_WAITING);
						DownloadBean cachedTask = DownloadDao.findByFileUid(context, task.appId, task.type);
						if (cachedTask != null) {
							if (TaskState.fromValue(cachedTask.state) != TaskState.STATE_FINISH) {
								if (TextUtils.equals(cachedTask.savePath, task.savePath)) {
									task.setDownloadedBytes(cachedTask.downloadedBytes);
									task.setSize(cachedTask.size);
									task.setFileName(cachedTask.fileName);
								} else {
									task.setDownloadedBytes(0);
								}
								dispatchTask(taskManager, task, false);
							}
						} else {
							task.setDownloadedBytes(0);
							int loadLimit = ConfigHolder.getConfig().mobileSizeLimit;
							int networkPref = PreferenceUtils.getInt(context, "Preferences",
									PrefKeys.trafficSavingType.key,
									((Integer) PrefKeys.trafficSavingType.defaultValue).intValue());
							if (NetworkChangeReceiver.getNetworkType() == ConnectivityManager.TYPE_MOBILE
									&& loadLimit <= 120 && task.size > loadLimit * 5 * 1024 * 1024
									|| NetworkChangeReceiver.getNetworkType() == ConnectivityManager.TYPE_MOBILE
									&& networkPref == 2) {
								task.setStateFlags(TaskState.STATE_PAUSE, ChildState.CHILD_PAUSE_WAIT_WIFI.code);
								DownloadDao.saveDownload(context, task, false);
								scheduleNotify(task);
							} else {
								dispatchTask(taskManager, task, false);
							}
						}
					}
				}
			}
			break;
		}
		// Pauses the queue entry by key, then saves and announces the bean as received.
		case 5: {
			task = (DownloadBean) msg.obj;
			if (task != null) {
				this.taskManager.taskQueue.update(
						NetworkType.normal,
						task.getKey(),
						TaskState.STATE_PAUSE,
						ChildState.CHILD_EMPTY.code);
				DownloadDao.saveDownload(context, task, true);
				scheduleNotify(task);
			}
			break;
		}
		// Pauses every normal task; case 17 does the same.
		case 6:
			DownloadBean[] resultList = this.taskManager.taskQueue.getAllNormal();
			if (resultList != null && resultList.length > 0) {
				for (DownloadBean task1 : resultList) {
					this.taskManager.taskQueue.update(
							NetworkType.normal,
							task1.getKey(),
							TaskState.STATE_PAUSE,
							ChildState.CHILD_EMPTY.code);
					DownloadDao.saveDownload(context, task1, true);
					scheduleNotify(task1);
				}
			}
			break;
		case 17:
			resultList = this.taskManager.taskQueue.getAllNormal();
			if (resultList != null && resultList.length > 0) {
				for (DownloadBean task1 : resultList) {
					this.taskManager.taskQueue.update(
							NetworkType.normal,
							task1.getKey(),
							TaskState.STATE_PAUSE,
							ChildState.CHILD_EMPTY.code);
					DownloadDao.saveDownload(context, task1, true);
					scheduleNotify(task1);
				}
			}
			break;
		// Saves and announces the queued bean found by getTask rather than the one passed in; keys
		// not found are skipped.
		case 13: {
			DownloadBean[] pauseTasks = ((DownloadBean[]) msg.obj);
			if (pauseTasks != null) {
				for (DownloadBean queryTask : pauseTasks) {
					if (queryTask != null) {
						DownloadBean runningTask = this.taskManager.taskQueue.getTask(queryTask.getKey());
						if (runningTask != null) {
							this.taskManager.taskQueue.update(
									NetworkType.normal,
									runningTask.getKey(),
									TaskState.STATE_PAUSE,
									ChildState.CHILD_EMPTY.code);
							DownloadDao.saveDownload(context, runningTask, true);
							scheduleNotify(runningTask);
						}
					}
				}
			}
			break;
		}
		// Writes the bean's own state back into the queue under its priority, split into main
		// state and child flags, and stamps startTime before saving.
		case 16: {
			task = (DownloadBean) msg.obj;
			if (task != null) {
				task.startTime = System.currentTimeMillis();
				this.taskManager.taskQueue.update(
						task.getPriority(),
						task.getKey(),
						TaskState.fromValue(task.state),
						ChildState.maskToShort(task.state));
				DownloadDao.saveDownload(context, task, false);
				scheduleNotify(task);
			}
			break;
		}
		// Array form of case 4.
		case 15: {
			DownloadBean[] taskArray = ((DownloadBean[]) msg.obj);
			if (taskArray != null && taskArray.length > 0) {
				// stops at the first empty slot of the array
				for (int i = 0; i < taskArray.length && taskArray[i] != null; i++) {
					int stateValue = ChildState.maskToShort(taskArray[i].state);
					this.taskManager.taskQueue.update(
							NetworkType.normal,
							taskArray[i].getKey(),
							TaskState.STATE_INIT,
							stateValue);
					if (ChildState.hasFlag(stateValue, ChildState.CHILD_INIT_DELETE_FILE)) {
						DownloadManager.deleteCacheFiles(taskArray[i]);
					}
					scheduleNotify(taskArray[i]);
				}
			}
			break;
		}
		// Adds one Wi-Fi task, then sets wifiActive and starts the download thread even when
		// msg.obj is null.
		case 10: {
			task = (DownloadBean) msg.obj;
			if (task != null) {
				DownloadBean wifiTask = task.copy();
				this.taskManager.taskQueue.addWifi(wifiTask);
			}
			this.taskManager.taskQueue.wifiActive = true;
			this.taskManager.startDownloadThread();
			break;
		}
		// Keeps only beans that neither queue knows, then checks each one against the database.
		case 7:
			List<DownloadBean> cachedList;
			List<DownloadBean> taskList;

			List<DownloadBean> queryList = (List) msg.obj;
			if (queryList != null && queryList.size() > 0) {
				taskList = new ArrayList();
				cachedList = new ArrayList();
				for (DownloadBean item : queryList) {
					if (this.taskManager.taskQueue.getWifiTask(item.getKey()) == null
							&& this.taskManager.taskQueue.getTask(item.getKey()) == null) {
						taskList.add(item.copy());
					}
				}
				// A stored record removes the bean from taskList. The bean moves to cachedList
				// with stored progress only when that record has Wi-Fi priority and is unfinished.
				// i-- keeps the index on the element that shifts into the freed slot.
				for (int i = 0; i < taskList.size(); i++) {
					DownloadBean task1 = DownloadDao.findByFileUid(context, taskList.get(i).appId,
							taskList.get(i).type);
					if (task1 != null) {
						if (task1.getPriority() == NetworkType.wifi
								&& TaskState.fromValue(task1.state) != TaskState.STATE_FINISH) {
							taskList.get(i).setDownloadedBytes(task1.downloadedBytes);
							taskList.get(i).setSize(task1.size);
							cachedList.add(taskList.get(i));
						}
						taskList.remove(i);
						i--;
					}
				}
				if (taskList.size() > 0 || cachedList.size() > 0) {
					this.taskManager.taskQueue.addAllWifi(cachedList, taskList);
				}
				// Stored Wi-Fi records whose state is below finished, or at least finished plus
				// waiting, are re-added when unqueued and owned by the fixed package name. Other
				// unqueued ones are deleted along with their cache files.
				StringBuilder queryCondition = new StringBuilder();
				queryCondition
						.append("(")
						.append(DownloadColumn.DOWNLOAD_STATE.columnName)
						.append("<? or ")
						.append(DownloadColumn.DOWNLOAD_STATE.columnName)
						.append(">=?) and ")
						.append(DownloadColumn.DOWNLOAD_TYPE.columnName)
						.append("==? ");
				String[] conditionArgs = new String[] { String.valueOf(TaskState.STATE_FINISH.value),
						String.valueOf(TaskState.STATE_FINISH.value + TaskState.STATE_WAITING.value) + "",
						String.valueOf(NetworkType.wifi.value) };
				taskList = DownloadDao.queryList(context, queryCondition.toString(), conditionArgs);
				if (taskList != null) {
					for (DownloadBean task1 : taskList) {
						if (!this.taskManager.taskQueue.containsWifi(task1.getKey())) {
							if ("com.lorronex".equalsIgnoreCase(task1.packageName)) {
								this.taskManager.taskQueue.addWifi(task1);
							} else {
								DownloadDao.removeByFileUid(context, task1.appId, task1.type);
								DownloadManager.deleteCacheFiles(task1);
							}
						}
					}
				}
			}
			// Reached even for a null or empty list, so Wi-Fi downloading always starts here.
			this.taskManager.taskQueue.wifiActive = true;
			this.taskManager.startDownloadThread();
			break;
		// Running Wi-Fi tasks go back to the head of the waiting list in their order. The given
		// task is dropped from both the list and the map, and wifiActive is cleared, all under the
		// wifiTasks lock.
		case 8: {
			TaskQueue tempQueue = this.taskManager.taskQueue;
			task = (DownloadBean) msg.obj;
			synchronized (tempQueue.wifiTasks) {
				tempQueue.wifiWaiting.addAll(0, tempQueue.wifiRunning);
				tempQueue.wifiRunning.clear();
				if (task != null) {
					tempQueue.wifiWaiting.remove(task);
					tempQueue.wifiTasks.remove(task.getKey());
				}
				tempQueue.wifiActive = false;
			}
			break;
		}
		// wifiActive is cleared before the lock is taken, and then every Wi-Fi collection is
		// emptied.
		case 9:
			this.taskManager.taskQueue.wifiActive = false;
			TaskQueue tempQueue = this.taskManager.taskQueue;
			synchronized (tempQueue.wifiTasks) {
				tempQueue.wifiTasks.clear();
				tempQueue.wifiWaiting.clear();
				tempQueue.wifiRunning.clear();
			}
			break;
		// Applies maxDownloadCount as the queue limit and starts one worker per slot reported; 3
		// free slots start 3 threads.
		case 11:
			int maxActive = ConfigHolder.getConfig().maxDownloadCount;
			this.taskManager.taskQueue.maxActive = maxActive;
			int available = this.taskManager.taskQueue.availableSlots();
			for (int i = 0; i < available; i++) {
				this.taskManager.startWorkThread();
			}
			break;

		// Requeues the stored record itself, not the message copy, when the key is unqueued and
		// the record is unfinished; no size or network check applies.
		case 12: {
			task = (DownloadBean) msg.obj;
			if (task != null) {
				task = task.copy();
				if (!this.taskManager.taskQueue.containsNormal(task.getKey())) {
					DownloadBean cachedTask = DownloadDao.findByFileUid(context, task.appId, task.type);
					if (cachedTask != null && TaskState.fromValue(cachedTask.state) != TaskState.STATE_FINISH) {
						dispatchTask(taskManager, cachedTask, false);
					}
				}
			}
			break;
		}
		default:
			break;
		}
	}

	/**
	 * Only dataArray[0] is used, and an equal entry is replaced by a fresh copy. The first call
	 * after a delivery posts notifyRunnable with a delay of 800 ms minus the time since the
	 * previous post. A post 300 ms after the last waits 500 ms; after more than 800 ms the delay
	 * is negative and Handler runs it at once. Later calls only add to the list until
	 * NotifyRunnable clears notifyScheduled.
	 */
	private void scheduleNotify(DownloadBean... dataArray) {
		synchronized (pendingNotices) {
			DownloadBean data = dataArray[0];
			if (data != null) {
				if (pendingNotices.contains(data)) {
					pendingNotices.remove(data);
				}
				pendingNotices.add(data.copy());
			}
			// coalesce updates: dispatch about 800 ms after the previous scheduling
			if (!notifyScheduled) {
				notifyScheduled = true;
				notifyHandler.postDelayed(notifyRunnable, (800000000L - (System.nanoTime() - lastNotifyNanos)) / 1000000L);
				lastNotifyNanos = System.nanoTime();
			}
		}
	}
}
