/*
 * Works through the manager's Wi-Fi queue on a minimum-priority thread, one task per pass, for as
 * long as taskQueue.wifiActive holds. Tasks that also sit in the normal queue, or are already
 * finished in the database, are reset to STATE_INIT and skipped. Each task gets up to three
 * requests and is then read straight from the stream in 4096-byte pieces into a .tmp file, with
 * progress saved after every piece. A finished file is renamed, given permissions and used to
 * prune older files of the same package. Any failure marks the task failed without a retry. When
 * Wi-Fi stops being active, the current task is marked failed and re-added to the Wi-Fi queue
 * unless the normal queue holds it or its stored priority is not Wi-Fi.
 */
package com.lorronex.download2;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.lorronex.download.DownloadDao;
import com.lorronex.thread.BackgroundTask;
import com.lorronex.util.Config;
import com.lorronex.util.DeviceUtils;
import com.lorronex.util.Logger;

import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.client.methods.HttpGet;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.List;
import java.util.Random;

final class WifiDownloadThread extends Thread {
    /**
     * The manager is resolved through getInstanceByHash before each use, and a null result ends
     * the thread.
     */
    private final int managerHash;
    private Context context;
    /**
     * Every queue call here works on the Wi-Fi side of the queue.
     */
    private final NetworkType networkType = NetworkType.wifi;

    public WifiDownloadThread(int managerHash, Context context) {
        this.managerHash = managerHash;
        this.context = context;
        setPriority(Thread.MIN_PRIORITY);
    }

    @Override
    @SuppressLint("NewApi")
    public final void run() {
        DownloadManager manager;
        DownloadBean task;
        while (true) {
            manager = DownloadManager.getInstanceByHash(managerHash);
            // The thread ends as soon as the manager is gone, Wi-Fi is inactive or the queue has
            // no Wi-Fi task.
            if (manager == null || !manager.taskQueue.wifiActive) {
                return;
            }
            task = manager.taskQueue.nextTask(networkType);
            if (task == null) {
                return;
            }
            // 这个表示有相同URL任务必须优先执行，这里直接把状态改为初始化状态，等待下次循环再继续下载
            if (manager.taskQueue.containsNormal(task.getKey())) {
                manager.taskQueue.update(networkType, task.getKey(),
                        TaskState.STATE_INIT, ChildState.CHILD_EMPTY.code);
                continue;
            }

            // 检测同样的下载是否已经完成
            DownloadBean downloadBean = DownloadDao.findByFileUid(context, task.appId,
                    task.type);
            if (downloadBean != null) {
                TaskState ts = TaskState.fromValue(downloadBean.state);
                if (ts == TaskState.STATE_FINISH) {
                    manager.taskQueue.update(networkType, task.getKey(),
                            TaskState.STATE_INIT,
                            ChildState.CHILD_EMPTY.code);
                    continue;
                }
            }

            // Stored progress is copied only when the task already has a nonzero size; a task with
            // size 0 starts from its own values.
            if (downloadBean != null && task.size != 0L) {
                task.setSize(downloadBean.size);
                task.setDownloadedBytes(downloadBean.downloadedBytes);
            }

            // The task is written to the database before any network work.
            DownloadDao.saveDownload(context, task, false);

            HttpClient httpClient = null;
            HttpEntity tmpEntity = null;

            manager = DownloadManager.getInstanceByHash(managerHash);
            if (manager == null) {
                return;
            }

            // 检测存储器模块
            if (!DeviceUtils.canUseExternalStorage(context)) {
                // Without usable external storage, the task is marked failed with the
                // network-error code, queued again on the Wi-Fi side, and the thread ends.
                manager.taskQueue.update(networkType, task.getKey(),
                        TaskState.STATE_FAILED, ChildState.CHILD_FAILED_NET_ERR.code);
                // 再次把这个任务添加Wifi队列
                manager.taskQueue.addWifi(task);
                return;
            }

            // Wi-Fi went inactive before the request: the break leads to the code after the loop,
            // which fails and re-queues this task.
            if (!manager.taskQueue.wifiActive) {
                break;
            }

            int retryCount = 0;
            RandomAccessFile tmpRandomAccessFile = null;
            try {
                InputStream inputStream;
                try {
                    // Up to three requests are made. A status of 300 or more throws at once
                    // without another try, and a 200 reply to a Range request restarts at 0. The
                    // loop stops on a usable length: a known Content-Length when resuming, a
                    // positive size when starting fresh. After three misses it goes on with the
                    // last entity.
                    while (retryCount < 3) {
                        // A fully counted file asks again from its last byte. Example: size 5000
                        // and offset 5000 give Range bytes=4999-.
                        if (task.size != 0L && task.downloadedBytes == task.size) {
                            task.setDownloadedBytes(task.size - 1L);
                        }

                        httpClient = HttpClientFactory.create(context);
                        HttpGet httpget = new HttpGet(task.url);
                        httpget.setHeader("Accept-Encoding", "");
                        httpget.setHeader("Range", "bytes=" + task.downloadedBytes + "-");

                        HttpResponse firstResponse = httpClient.execute(httpget);

                        if (firstResponse.getStatusLine().getStatusCode() >= 300) {
                            throw new DownloadException("服务器异常, statusCode="
                                    + firstResponse.getStatusLine().getStatusCode());
                        }

                        // 服务器不支持断点续传时返回200，从头重新下载
                        if (task.downloadedBytes > 0L && firstResponse.getStatusLine().getStatusCode() == 200) {
                            task.setDownloadedBytes(0L);
                        }

                        tmpEntity = firstResponse.getEntity();
                        if (task.downloadedBytes > 0L) {
                            if (tmpEntity.getContentLength() != -1L) {
                                break;
                            }
                        } else {
                            task.setSize(tmpEntity.getContentLength());
                            if (task.size > 0L) {
                                break;
                            }
                        }
                        retryCount++;
                    }

                    inputStream = tmpEntity.getContent();
                } catch (DownloadException e) {
                    // A DownloadException passes through; any other request error becomes a
                    // DownloadException without a message, which is recorded below as a network
                    // failure.
                    throw e;
                } catch (Exception e) {
                    // 请求阶段的其它异常都按网络错误处理
                    throw new DownloadException();
                }

                manager = DownloadManager.getInstanceByHash(managerHash);
                if (manager == null) {
                    return;
                }

                // Wi-Fi went inactive during the request: the task is failed with the
                // network-error code and put back on the Wi-Fi queue unless the normal queue holds
                // it or its stored record prefers another network type. The finally block still
                // drains the entity.
                if (!manager.taskQueue.wifiActive) {
                    manager.taskQueue.update(networkType, task.getKey(),
                            TaskState.STATE_FAILED, ChildState.CHILD_FAILED_NET_ERR.code);
                    if (!manager.taskQueue.containsNormal(task.getKey())) {
                        DownloadBean bean = DownloadDao.findByFileUid(context,
                                task.appId, task.type);
                        if (bean == null
                                || bean.getPriority() == NetworkType.wifi) {
                            manager.taskQueue.addWifi(task);
                        }
                    }
                    return;
                }

                manager.taskQueue.update(networkType, task.getKey(),
                        TaskState.STATE_DOWNING, ChildState.CHILD_EMPTY.code);

                byte[] buffer = new byte[4096];

                File parentDir = new File(task.savePath);
                if (!parentDir.exists()) {
                    parentDir.mkdirs();
                }
                // The temp name is the task key plus .tmp, the same one the normal thread uses in
                // the same save path, so either thread can resume the other's file.
                File tmpFile = new File(parentDir, task.getKey() + ".tmp");
                if (!tmpFile.exists()) {
                    tmpFile.createNewFile();
                }

                // Mode rwd writes each piece's content through to the device, and seeking to the
                // offset keeps the earlier bytes.
                tmpRandomAccessFile = new RandomAccessFile(tmpFile, "rwd");
                tmpRandomAccessFile.seek(task.downloadedBytes);
                // Reading goes on until the size is reached, the stream ends or the task leaves
                // STATE_DOWNING.
                while (task.downloadedBytes < task.size
                        && TaskState.fromValue(task.state) == TaskState.STATE_DOWNING) {
                    int length;
                    try {
                        length = inputStream.read(buffer, 0, buffer.length);
                        if (length == -1) {
                            break;
                        }
                    } catch (Exception e) {
                        // A read error while the task is paused or reset just ends the loop;
                        // otherwise it counts as a network failure.
                        if (TaskState.fromValue(task.state) != TaskState.STATE_INIT
                                && TaskState.fromValue(task.state) != TaskState.STATE_PAUSE) {
                            throw new DownloadException();
                        }
                        break;
                    }

                    try {
                        tmpRandomAccessFile.write(buffer, 0, length);
                    } catch (Exception e) {
                        Logger.printError(e);
                        // A No space message becomes DownloadStateException and any other write
                        // error FileWriteException; both are recorded as no-space failures.
                        if (e.getMessage() != null && e.getMessage().contains("No space"))
                            throw new DownloadStateException();
                        else
                            throw new FileWriteException();
                    }
                    task.setDownloadedBytes(task.downloadedBytes + length);

                    manager = DownloadManager
                            .getInstanceByHash(managerHash);
                    // A released manager ends the loop, and the check after the loop returns
                    // without touching the task.
                    if (manager == null) {
                        break;
                    }
                    // Wi-Fi went inactive mid-download, so the same fail-and-requeue runs as
                    // above; the offset saved after the previous piece lets a later run resume.
                    if (!manager.taskQueue.wifiActive) {
                        manager.taskQueue.update(
                                networkType,
                                task.getKey(),
                                TaskState.STATE_FAILED,
                                ChildState.CHILD_FAILED_NET_ERR.code);
                        if (!manager.taskQueue.containsNormal(task.getKey())) {
                            DownloadBean bean = DownloadDao
                                    .findByFileUid(context,
                                            task.appId, task.type);
                            if (bean == null
                                    || bean.getPriority() == NetworkType.wifi) {
                                manager.taskQueue.addWifi(task);
                            }
                        }
                        return;
                    }
                    // Progress is saved after every piece of up to 4096 bytes.
                    DownloadDao.saveDownload(context, task, true);
                    // A pause does not block here: each piece is followed by 100 ms of sleep,
                    // which caps throughput near 40960 bytes per second (4096 per 100 ms) until
                    // the pause ends.
                    if (manager.paused) {
                        try {
                            sleep(100L);
                        } catch (Throwable e) {
                        }
                    }
                }

                manager = DownloadManager.getInstanceByHash(managerHash);
                if (manager == null) {
                    return;
                }

                // The task is finished if the count matches the size or the state already says
                // STATE_FINISH. It is marked finished before the rename, so a failing rename is
                // what turns it into a failure.
                if (task.downloadedBytes == task.size
                        || TaskState.fromValue(task.state) == TaskState.STATE_FINISH) {
                    task.setState(TaskState.STATE_FINISH);

                    // 修正文件名中的其它特殊字符
                    String fileName = task.fileName.replaceAll("[\\?\\\\/:|<>\\*]", " ");
                    fileName = fileName.replaceAll("\\s+", "_");
                    File newFile = new File(task.savePath, fileName);
                    // A clash puts a random number before the first dot, or at the end when there
                    // is no dot, drawing from a Random seeded with the current time and taking a
                    // new number for each try. Example: app.apk becomes app(57).apk.
                    if (newFile.exists()) {
                        // 换个名字
                        Random rand = new Random(System.currentTimeMillis());
                        int number = rand.nextInt();
                        final String cleanName = fileName;
                        while (newFile.exists()) {
                            String oldFileName = cleanName;
                            oldFileName = oldFileName.replaceFirst("\\.", "(" + number + ").");
                            // 如果仍然相同，认为在最后加入序号是安全的
                            if (oldFileName.equals(cleanName)) {
                                oldFileName += "(" + number + ")";
                            }
                            newFile = new File(task.savePath, oldFileName);
                            number = rand.nextInt();
                            fileName = oldFileName;
                        }
                    }
                    if (!tmpFile.renameTo(newFile)) {
                        throw new FileWriteException("rename " + tmpFile + " failed");
                    }
                    // Under Config.storageDir only the file's permissions change: it becomes
                    // readable by everyone and writable and executable by its owner. Before API 9,
                    // or on error, chmod 744 is used.
                    if (tmpFile.getAbsolutePath().contains(Config.storageDir)) {
                        // 设置文件的访问权限
                        try {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                                newFile.setExecutable(true, true);
                                newFile.setReadable(true, false);
                                newFile.setWritable(true, true);
                            } else {
                                DeviceUtils.execCommand("chmod 744 "
                                        + newFile.getAbsolutePath());
                            }
                        } catch (Exception e) {
                            DeviceUtils.execCommand("chmod 744 "
                                    + newFile.getAbsolutePath());
                        }
                    }
                    // The stored name is the final one, so records and pruning see the renamed
                    // file.
                    task.setFileName(fileName);
                    DownloadDao.saveDownload(context, task, true);

                    manager.taskQueue.update(networkType, task.getKey(),
                            TaskState.fromValue(task.state), ChildState.CHILD_EMPTY.code);
                    manager.sendTaskMessage(task);

                    // 删除其它文件
                    List<DownloadBean> files = DownloadDao
                            .queryFinished(context, task.packageName);
                    for (DownloadBean bean : files) {
                        if (TextUtils.equals(bean.getKey(), task.getKey())
                                || (TextUtils.equals(bean.savePath, task.savePath) && TextUtils
                                .equals(bean.fileName, task.fileName))) {
                            continue;
                        }
                        if (bean.rating <= task.rating) {
                            try {
                                File downloadFile = new File(bean.savePath, bean.fileName);
                                if (downloadFile.exists()) {
                                    downloadFile.delete();
                                }
                            } catch (Exception e) {

                            }
                        }
                    }
                } else {
                    // Incomplete with the manager present: an inactive Wi-Fi state raises a
                    // RuntimeException, recorded below as a plain failure, while a paused or reset
                    // task is marked failed in the queue with the network-error code.
                    if (!manager.taskQueue.wifiActive
                            && DownloadManager.getInstanceByHash(managerHash) != null) {
                        throw new RuntimeException("下载到"
                                + task.downloadedBytes + "/" + task.size
                                + "中断");
                    }
                    // 暂停状态或是没有操作
                    if (TaskState.fromValue(task.state) == TaskState.STATE_PAUSE
                            || TaskState.fromValue(task.state) == TaskState.STATE_INIT) {
                        manager.taskQueue.update(networkType, task.getKey(),
                                TaskState.STATE_FAILED,
                                ChildState.CHILD_FAILED_NET_ERR.code);
                    }
                }
            } catch (Exception e) {
                Logger.printError(e);
                // Each exception maps to one packed state: no space for DownloadStateException and
                // FileWriteException, network error for DownloadException, plain STATE_FAILED
                // otherwise. No retry follows, and the loop moves to the next task.
                if (DownloadStateException.class.isInstance(e)) {
                    task.state = TaskState.STATE_FAILED.value
                            | ChildState.CHILD_FAILED_NO_SPACE.code;
                } else {
                    if (DownloadException.class.isInstance(e)) {
                        task.state = TaskState.STATE_FAILED.value
                                | ChildState.CHILD_FAILED_NET_ERR.code;
                    } else if (FileWriteException.class.isInstance(e)) {
                        task.state = TaskState.STATE_FAILED.value
                                | ChildState.CHILD_FAILED_NO_SPACE.code;
                    } else {
                        task.state = TaskState.STATE_FAILED.value;
                    }
                }

                manager = DownloadManager
                        .getInstanceByHash(managerHash);
                if (manager == null) {
                    return;
                }
                manager.taskQueue.update(networkType, task.getKey(),
                        TaskState.fromValue(task.state),
                        ChildState.maskToShort(task.state));
                DownloadDao.saveDownload(context, task, true);
            } finally {
                // This runs on every exit from the task, returns included: the file is closed and
                // the entity drained on a background task.
                try {
                    if (tmpRandomAccessFile != null) {
                        tmpRandomAccessFile.close();
                    }
                    if (tmpEntity != null) {
                        BackgroundTask.run(new WifiConsumeContentTask(this, tmpEntity), false);
                    }
                } catch (IOException e) {
                    Logger.printError(e);
                }
            }

            // A failed task is followed by a 500 ms pause before the next pass.
            if (TaskState.fromValue(task.state) == TaskState.STATE_FAILED) {
                try {
                    sleep(500l);
                } catch (Exception e) {
                }
            }

            // 检测存储器模块
            if (!DeviceUtils.canUseExternalStorage(context)) {
                manager = DownloadManager
                        .getInstanceByHash(managerHash);
                if (manager != null) {
                    if (!manager.taskQueue.containsNormal(task.getKey())) {
                        DownloadBean bean = DownloadDao.findByFileUid(context,
                                task.appId, task.type);
                        if (bean == null
                                || bean.getPriority() == NetworkType.wifi) {
                            manager.taskQueue.addWifi(task);
                        }
                    }
                }
                return;
            }
        }

        // Reached only from the break taken when Wi-Fi went inactive before the request: that task
        // is failed with the network-error code and re-queued under the same conditions as above.
        manager.taskQueue.update(networkType, task.getKey(),
                TaskState.STATE_FAILED, ChildState.CHILD_FAILED_NET_ERR.code);
        if (!manager.taskQueue.containsNormal(task.getKey())) {
            DownloadBean bean = DownloadDao.findByFileUid(context,
                    task.appId, task.type);
            if (bean == null
                    || bean.getPriority() == NetworkType.wifi) {
                manager.taskQueue.addWifi(task);
            }
        }
    }
}
