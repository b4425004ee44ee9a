/*
 * Process-wide coordinator for downloads that owns the task queue, the pause flag and the message
 * handler, and starts worker threads. Listeners register statically and receive batches of task
 * beans. Worker threads find the manager through its hash code rather than holding a reference.
 * Completed or removed tasks have their partial and finished files cleaned up here.
 */
package com.lorronex.download2;

import android.content.Context;
import android.os.Message;
import android.text.TextUtils;

import com.lorronex.thread.BackgroundTask;
import com.lorronex.util.ConfigHolder;
import com.lorronex.util.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public final class DownloadManager {
    /**
     * Guarded by its own monitor; newer listeners sit at the front, so they are notified first.
     */
    private static final ArrayList listeners = new ArrayList();
    private static DownloadManager instance;
    public final PauseFlag pauseFlag;
    TaskQueue taskQueue;
    Context context;
    public DownloadHandler handler;

    volatile boolean paused = false;

    /**
     * The handler thread is started here and is expected to set handler, so sendTaskMessage must
     * not run before that thread has done so.
     */
    private DownloadManager(Context context) {
        this.context = context;
        taskQueue = new TaskQueue();
        pauseFlag = new PauseFlag();
        new DownloadHandlerThread(this, "WorkThread").start();
        taskQueue.maxActive = ConfigHolder.getConfig().maxDownloadCount;
    }

    /**
     * Lets worker threads that were given a hash reach the singleton, and get null when no
     * instance exists or the hash differs.
     */
    static synchronized DownloadManager getInstanceByHash(int hash) {
        if (instance != null && instance.hashCode() == hash) {
            return instance;
        } else {
            return null;
        }
    }

    public static synchronized DownloadManager getInstance(Context context) {
        if (instance == null) {
            instance = new DownloadManager(context);
        }

        return instance;
    }

    /**
     * Duplicate listeners are not re-added, but a TaskLoader still runs in the background for
     * every call.
     */
    protected static void addListener(Context context,
                                      Listener listener) {
        synchronized (DownloadManager.listeners) {
            if (!listeners.contains(listener)) {
                listeners.add(0, listener);// 最新监听
            }
        }

        BackgroundTask.run(new TaskLoader(context, listener), true);
    }

    public static void removeListener(Listener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    /**
     * Reverses the order and drops nulls: beans [a, null, b] reach the listener as [b, a]. Nothing
     * is sent when the result is empty.
     */
    static void dispatchToListener(Listener listener,
                                   List beans) {
        if (beans != null && beans.size() > 0) {
            List list = new ArrayList(beans.size());
            for (int i = beans.size() - 1; i >= 0; i--) {
                if (beans.get(i) != null) {
                    list.add(beans.get(i));
                }
            }

            if (list.size() > 0) {
                listener.onTasksReady(list);
            }
        }
    }

    static void dispatchToAll(List beans) {
        // Copying under the lock lets callbacks add or remove listeners without deadlock or
        // concurrent-modification errors.
        Listener[] snapshot;
        synchronized (listeners) {
            snapshot = new Listener[listeners.size()];
            listeners.toArray(snapshot);
        }

        for (Listener listener : snapshot) {
            if (listener != null) {
                dispatchToListener(listener, beans);
            }
        }

        // The caller's list is emptied after every listener has been served, so it cannot be
        // reused afterwards.
        beans.clear();
    }

    /**
     * The key-based .tmp and .tmp.tmp partial files are tried first.
     */
    static void deleteCacheFiles(DownloadBean bean) {
        File cacheFile;
        boolean cacheDeleted = false;
        if (!TextUtils.isEmpty(bean.savePath)
                && !TextUtils.isEmpty(bean.getKey())) {
            try {
                // Delete cache file tmp and tmp.tmp
                cacheFile = new File(bean.savePath, bean.getKey() + ".tmp");
                if (cacheFile.exists()) {
                    cacheDeleted = cacheFile.delete();
                }
                File fileTmpTmp = new File(bean.savePath, bean.getKey() + ".tmp.tmp");
                if (fileTmpTmp.exists()) {
                    boolean success = fileTmpTmp.delete();
                    cacheDeleted = cacheDeleted || success;
                }
            } catch (Exception e2) {
                Logger.warn("app.MulitDownloadService", "handleMessage  delete cache file err:" + bean.savePath + bean.getKey());
            }
        }

        // No cache file was deleted: delete the finished file instead
        if (!cacheDeleted) {
            // The finished file is removed only when the download reached its full size, since the
            // partial files are gone by then.
            if (!TextUtils.isEmpty(bean.savePath)
                    && !TextUtils.isEmpty(bean.fileName)
                    && bean.downloadedBytes >= bean.size) {
                try {
                    cacheFile = new File(bean.savePath, bean.fileName);
                    if (cacheFile.exists()) {
                        cacheFile.delete();
                    }
                } catch (Exception e1) {
                    Logger.warn("app.MulitDownloadService", "handleMessage delete finish file err:" + bean.savePath + bean.fileName);
                }
            }
        }
    }

    static synchronized DownloadManager peekInstance() {
        return instance;
    }

    /**
     * A Wi-Fi thread starts only if tasks are waiting for Wi-Fi, no Wi-Fi worker is busy and no
     * normal download is running.
     */
    final void startDownloadThread() {
        if (taskQueue.wifiWaitingCount() > 0 && taskQueue.isWifiIdle()
                && !taskQueue.hasNormalRunning()) {
            (new WifiDownloadThread(this.hashCode(), context)).start();
        }
    }

    final void sendTaskMessage(DownloadBean bean) {
        Message message = Message.obtain();
        // A copy is sent so the handler thread works on a snapshot while the caller keeps changing
        // the original bean.
        message.obj = bean.copy();
        message.what = 1;
        this.handler.sendMessage(message);
    }

    /**
     * Each call starts another worker, which is handed only the hash needed for getInstanceByHash.
     */
    final void startWorkThread() {
        (new NormalDownloadThread(this.hashCode(), context)).start();
    }
}
