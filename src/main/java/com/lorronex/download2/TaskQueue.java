/*
 * Keeps two download lanes, normal and wifi, each made of a waiting deque, a running list and a
 * key map, with each lane's map doubling as the lock for all three. Add methods queue a bean and
 * mark it WAITING; nextTask moves the waiting head into running and marks it PREPARE; update with
 * a FINISH, FAILED, PAUSE or INIT state removes the bean from all three collections of its lane,
 * freeing a slot. The normal lane runs up to maxActive tasks at once, the wifi lane one.
 */
package com.lorronex.download2;

import com.lorronex.util.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

final class TaskQueue {
	/** 字段，正常下载最大同时下载数 */
    volatile int maxActive = 4;
    /** 字段， 正常下载等待队列*/
    private LinkedList<DownloadBean> normalWaiting = new LinkedList<DownloadBean>();
    /** 字段，正常下载队列*/
    private ArrayList<DownloadBean> normalRunning = new ArrayList<DownloadBean>(maxActive);
    /** 字段，正常下载所有任务*/
    private final HashMap<String, DownloadBean> normalTasks = new HashMap<String, DownloadBean>();
    /** 字段，wifi下载等待队列 */
    LinkedList<DownloadBean> wifiWaiting;
    /** 字段，wifi正在下载队列 */
    ArrayList<DownloadBean> wifiRunning;
    /** 字段，所有wifi下载任务*/
    final HashMap<String, DownloadBean> wifiTasks;
    /** 属性，下载队列状态 */
    boolean wifiActive;
    /** 字段，下载任务优先级 */
    private final int priority = 1;
    
    /**
     * maxActive is volatile so a new limit is seen across threads; the wifi lane uses it only as
     * the running list's initial capacity.
     */
    public TaskQueue() {
        wifiActive = false;
        wifiWaiting = new LinkedList<DownloadBean>();
        wifiRunning = new ArrayList<DownloadBean>(maxActive);
        wifiTasks = new HashMap<String, DownloadBean>();
    }

    /** 查询下一个优先级的下载任务 */
    private DownloadBean pollWifi() {
        
        synchronized (wifiTasks) {
            DownloadBean wifi = null;
            // At most one wifi task runs: a new one is taken only when running is empty, whatever
            // maxActive says.
            if (wifiWaiting.size() > 0 && wifiRunning.size() <= 0) {
                wifi = wifiWaiting.poll();
                wifiRunning.add(wifi);
                wifi.setState(TaskState.STATE_PREPARE);
            }
            return wifi;
        }
    }
    /** 查询下一个优先级的下载任务 */
    private DownloadBean pollNormal() {
        synchronized (normalTasks) {
            DownloadBean normal = null;
            // Example: with maxActive 4 and four running, null is returned even if tasks are
            // waiting.
            if (normalWaiting.size() > 0 && normalRunning.size() < maxActive) {
                // Takes the head, so beans added with addFirst start before older waiting ones.
                normal = normalWaiting.poll();
                normalRunning.add(normal);
                normal.setState(TaskState.STATE_PREPARE);
            }
            return normal;
        }
    }
    
    /** 查询下一个优先级的下载任务 */
    public final DownloadBean nextTask(NetworkType networkType) {
    	DownloadBean ret = null;
        switch (networkType) {
        case normal:
            ret = pollNormal(); 
            if (ret != null) {
                // Records on the bean which lane it was taken from.
                ret.priority = NetworkType.normal;
            }
            break;
        case wifi:
            ret = pollWifi();
            if (ret != null) {
                ret.priority = NetworkType.wifi;
            }
            break;
        }
        return ret;
    }

    /** 更新下载任务 */
    public final DownloadBean update(NetworkType networkType, String key,
            TaskState state, int errorCode) {
        DownloadBean ret = null;
        // Each lane is looked up only in its own map, so passing the other network type yields
        // null.
        switch (networkType) {
        case normal:
            ret = updateNormal(key, state, errorCode);
            break;
        case wifi:
            ret = updateWifi(key, state, errorCode);
            break;
        }
        return ret;
    }
    
    /** 更新WIFI下载状态 */
    private DownloadBean updateWifi(String key, TaskState state,
            int errorCode) {
        synchronized (wifiTasks) {
            DownloadBean bean = wifiTasks.get(key);
            if (bean != null) {
                // End and reset states drop the task from the map and both queues; WAITING,
                // PREPARE and DOWNING leave it in place.
                switch (state) {
                case STATE_FINISH:
                case STATE_FAILED:
                case STATE_PAUSE:
                case STATE_INIT:
                    wifiTasks.remove(key);
                    wifiRunning.remove(bean);
                    wifiWaiting.remove(bean);
                    break;
                default:
                    break;
                }
                // State flags are written even when the bean was just removed; an unknown key
                // changes nothing and returns null.
                bean.setStateFlags(state, errorCode);
            }
            return bean;
        }
    }

    /** 更新正常下载 */
    private DownloadBean updateNormal(String key, TaskState state,
            int errorCode) {
        synchronized (normalTasks) {
            DownloadBean bean = normalTasks.get(key);
            if (bean != null) {
                switch (state) {
                case STATE_FINISH:
                case STATE_FAILED:
                case STATE_PAUSE:
                case STATE_INIT:
                    normalTasks.remove(key);
                    normalRunning.remove(bean);
                    normalWaiting.remove(bean);
                    break;
                default:
                    break;
                }
                bean.setStateFlags(state, errorCode);
            }
            return bean;
        }
    }
    
    /** 查询下载队列信息 */
    public final DownloadBean getTask(String key) {
        // Only the normal lane is searched; wifi tasks need getWifiTask.
        synchronized (normalTasks) {
            return normalTasks.get(key);
        }
    }

    /** 添加Wifi下载 */
    public final void addWifi(DownloadBean bean) {
        synchronized (wifiTasks) {
            // A key already present is ignored and the passed bean is left untouched.
            if (!wifiTasks.containsKey(bean.getKey())) {
                try {
					wifiWaiting.addFirst(bean);
	                wifiTasks.put(bean.getKey(), bean);
				} catch (Exception e) {
				}
				bean.setState(TaskState.STATE_WAITING);
				bean.priority = NetworkType.wifi;
            }
        }
    }
    /** 添加所有Wifi下载 */
    public final void addAllWifi(List<DownloadBean> topBeans, List<DownloadBean> wifiBeans) {
        synchronized (wifiTasks) {
            // 添加到头部
            for (int i = topBeans.size() - 1; i >= 0; i --) {
                if (!wifiTasks.containsKey(topBeans.get(i).getKey())) {
                    try {
						wifiWaiting.add(0, topBeans.get(i));
						wifiTasks.put(topBeans.get(i).getKey(), topBeans.get(i));
					} catch (Exception e) {
					}
                    topBeans.get(i).setState(TaskState.STATE_WAITING);
                    topBeans.get(i).priority = NetworkType.wifi;
                }
            }
            // Appended in list order; a key already added, including from topBeans, is skipped, so
            // topBeans win on duplicates.
            for (DownloadBean bean:wifiBeans) {
                if (!wifiTasks.containsKey(bean.getKey())) {
					try {
						wifiWaiting.add(bean);
		                wifiTasks.put(bean.getKey(),bean);
					} catch (Exception e) {
					}
	                bean.setState(TaskState.STATE_WAITING);
	                bean.priority = NetworkType.wifi;
                }
            }
        }
    }

    /** 添加正常优先级任务；已存在的任务也会重置为等待状态 */
    public final boolean addNormal(DownloadBean bean, boolean ignoreActive) {
        boolean ret = true;
        synchronized (normalTasks) {
            // For a key already present nothing is queued, yet ret stays true, so the passed bean
            // is still marked WAITING.
            if (!normalTasks.containsKey(bean.getKey())) {
                // 只有加入等待队列失败才算添加失败
                boolean queued = false;
                // ignoreActive puts the bean at the head so it is polled next; otherwise it waits
                // behind earlier tasks.
                if (ignoreActive) {
                    try {
						normalWaiting.addFirst(bean);
						queued = true;
	                    normalTasks.put(bean.getKey(), bean);
					} catch (Exception e) {
						Logger.printError(e);
						// False only when addFirst itself threw; if only the map put failed, the
						// bean counts as added.
						ret = queued;
					}
                } else {
                	try {
						normalWaiting.addLast(bean);
						queued = true;
	                    normalTasks.put(bean.getKey(), bean);
					} catch (Exception e) {
						Logger.printError(e);
						ret = queued;
					}
				}
            }
            if (ret) {
                bean.setState(TaskState.STATE_WAITING);
                bean.priority = NetworkType.normal;
            }
            return ret;
        }
    }

    /** 查询正常队列的所有任务 */
    public final DownloadBean[] getAllNormal() {
        synchronized (normalTasks) {
        	// Copies all normal tasks, waiting and running, into an array under the lock, in map
        	// order rather than queue order.
        	Collection<DownloadBean> collection = normalTasks.values();
			DownloadBean[] ret = new DownloadBean[collection.size()];
        	ret = collection.toArray(ret);
            return ret;
        }
    }

    /** 查询当前队列数量 */
    public final int normalTaskCount() {
        synchronized (normalTasks) {
            return normalTasks.size();
        }
    }

    /** 查询wifi当前队列 */
    public final DownloadBean getWifiTask(String key) {
        synchronized (wifiTasks) {
            return wifiTasks.get(key);
        }
    }

    /** 查询wifi当前队列，在等待队列的下载数量 */
    public final int wifiWaitingCount() {
        synchronized (wifiTasks) {
            // Counts waiting wifi tasks only, not the running one.
            return wifiWaiting.size();
        }
    }

    /** 查询当前正常队列是否存在指定的下载任务 */
    public final boolean containsNormal(String key) {
        synchronized (normalTasks) {
            return normalTasks.containsKey(key);
        }
    }

    /** 查询当前正常队列是否可以增加新任务 */
    public final boolean hasNormalSlot() {
        synchronized (normalTasks) {
            // Looks only at running tasks; true does not mean anything is waiting.
            return normalRunning.size() < maxActive;
        }
    }

    /** 查询当前wifi任务队列是否存在指定下载 */
    final boolean containsWifi(String key) {
        synchronized (wifiTasks) {
            return   wifiTasks.containsKey(key);
        }
    }

    /** 查询当前正常队列是否在下载 */
    public final boolean hasNormalRunning() {
        synchronized (normalTasks) {
            return normalRunning.size() > 0;
        }
    }

    /** 查询正常队列还可以启动的任务数量 */
    public final int availableSlots() {
        synchronized (normalTasks) {
            // Example: maxActive 4, three running, five waiting gives min(1, 5) = 1; the result
            // goes negative if maxActive is set below the running count.
            return Math.min(maxActive - normalRunning.size(), normalWaiting.size());
        }
    }

    /** 查询WIFI队列是否空闲 */
    public final boolean isWifiIdle() {
        synchronized (wifiTasks) {
            // True when no wifi task is running, the same test pollWifi uses.
            return wifiRunning.size() <= 0;
        }
    }
}
