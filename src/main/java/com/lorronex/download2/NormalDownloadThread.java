/*
 * Takes tasks one at a time from the manager's normal queue and downloads each over http into a
 * .tmp file under the task's save path, resuming from the stored byte offset with a Range request.
 * A companion DownloadReader, started in start() and given each response stream under its monitor,
 * does the reading and writing. run() polls it with readChunks, adds the returned byte count to
 * the task and keeps a rolling speed figure; about every 0.9 s it saves progress, honours the
 * manager's pause flag and refreshes the UI. Each task gets up to ten attempts, and the exception
 * type decides between a retry, a network failure and a storage failure. A finished file is
 * renamed to a cleaned name and scanned, and type 111 tasks prune older copies of the same
 * package. The manager is looked up by hash before each use and dropped afterwards; a null lookup
 * shuts the reader down, unregisters the network listener and ends the thread.
 */
package com.lorronex.download2;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Message;
import android.text.TextUtils;

import com.lorronex.download.DownloadDao;
import com.lorronex.network.NetworkChangeReceiver;
import com.lorronex.network.NetworkListener;
import com.lorronex.thread.BackgroundTask;
import com.lorronex.util.Config;
import com.lorronex.util.DeviceUtils;
import com.lorronex.util.Logger;
import com.lorronex.util.PreferenceUtils;
import com.lorronex.util.PrefKeys;

import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.client.methods.HttpGet;

import java.io.File;
import java.io.InputStream;
import java.util.List;
import java.util.Random;

final class NormalDownloadThread extends Thread implements NetworkListener {

    /**
     * Key for DownloadManager.getInstanceByHash; every step resolves the manager again through it,
     * and a null result ends the thread.
     */
    final int managerHash;

    private Context context;

    /**
     * Holds a manager only between a lookup and its next use; it is set back to null after each
     * block, so the thread keeps no lasting reference.
     */
    private DownloadManager manager;

    /**
     * Network type seen when run() began, Integer.MIN_VALUE until then. While it is TYPE_WIFI, a
     * switch to TYPE_MOBILE stops the download. It is written by onNetworkChanged and read by
     * run(), hence volatile.
     */
    private volatile int downloadNetworkType = Integer.MIN_VALUE;

    /**
     * Created and started in start(); run() gives it each response stream and pulls written chunks
     * from it, and every exit path calls shutdown().
     */
    private DownloadReader chunkReader;

    /**
     * Rolling window of (nanos, bytes) samples with running totals; it is reset at the start of
     * every attempt and feeds task.speed.
     */
    private final QueueStats speedTracker = new QueueStats();

    public NormalDownloadThread(int managerHash, Context context) {
        this.managerHash = managerHash;
        this.context = context;
    }

    @Override
    public final void onNetworkChanged(int networkType) {
        // This only moves the recorded type to Wi-Fi, and only after run() has stored a real type.
        // A download begun on mobile data therefore becomes subject to the Wi-Fi-to-mobile stop
        // once Wi-Fi appears.
        if (networkType == ConnectivityManager.TYPE_WIFI && this.downloadNetworkType != Integer.MIN_VALUE)
            this.downloadNetworkType = networkType;
    }


    /**
     * The outer loop handles one task per pass and ends when nextTask returns null; the labelled
     * retry loop runs the attempts for that task.
     */
    @SuppressLint("NewApi")
    @Override
    public final void run() {

        // The type is captured before the listener is registered, so that onNetworkChanged finds a
        // value other than MIN_VALUE.
        downloadNetworkType = NetworkChangeReceiver.getNetworkType();

        // Every return below removes this listener again.
        NetworkChangeReceiver.addListener(this);

        while (true) {

            manager = DownloadManager.getInstanceByHash(managerHash);

            // The manager has been released: stop the reader and leave without touching the queue.
            if (manager == null) {
                NetworkChangeReceiver.removeListener(this);
                chunkReader.shutdown();
                return;
            }

            //取出要下载的任务
            final DownloadBean task = manager.taskQueue.nextTask(NetworkType.normal);

            // No task is left: drop to the tail, which may send message 7 to the handler.
            if (task == null) {
                break;
            }

            // Speed from an earlier run is cleared before the UI hears about the task.
            task.speed = 0;

            /*------------------刷新下界面-----------------*/
            Message msg = Message.obtain();
            // Message 8 carrying the task goes to the handler thread before sendTaskMessage
            // reports the task.
            msg.what = 8;
            msg.obj = task;
            manager.handler.sendMessage(msg);

            manager.sendTaskMessage(task);

            /*------------------处理文件续传-----------------*/
            final DownloadBean dbBean = DownloadDao.findByFileUid(context, task.appId, task.type);
            // Stored progress is reused only when the record has the same save path; in a
            // different directory the task keeps its own size and offset. Example: a record for
            // directory A with 4096 bytes done is ignored for a task saving to directory B.
            if (dbBean != null && TextUtils.equals(dbBean.savePath, task.savePath)) {//同一保存目录则沿用数据库中的进度
                task.setSize(dbBean.size);
                task.setDownloadedBytes(dbBean.downloadedBytes);
                task.setFileName(dbBean.fileName);
            }
            // The offset must be backed by the temp file. If the file is gone or shorter than the
            // offset, it is deleted and the download restarts from 0. Example: offset 4096 with a
            // file length of 2000 gives a restart.
            if (task.downloadedBytes > 0L) {
                File tmpFile = new File(task.savePath, task.getKey() + ".tmp");
                if (!tmpFile.exists() || tmpFile.length() < task.downloadedBytes) {
                    tmpFile.delete();
                    task.setDownloadedBytes(0L);
                }
            }
            // Released before the long download section; later steps look the manager up again.
            manager = null;

            /*------------------开始下载模块-----------------*/
            //如果下载出现异常，重试10次
            retry:
            for (int tryCount = 0; tryCount <= 9; tryCount++) {

                //重置外层循环用于计算速度
                speedTracker.totalBytes = 0L;
                // Each attempt starts a new speed window, so task.speed reflects only bytes from
                // the current connection.
                speedTracker.totalNanos = 0L;
                speedTracker.items.clear();

                // A paused or reset task ends its attempts here without being marked failed, and
                // the outer loop takes the next task.
                if (TaskState.fromValue(task.state) == TaskState.STATE_INIT || TaskState.fromValue(task.state) == TaskState.STATE_PAUSE) {
                    break;
                }

                // Declared outside the try so that the finally block can close the file and drain
                // the entity whichever path the attempt takes.
                HttpEntity httpEntity = null;
                RandomWriteFile tmpFile = null;

                try {

                    //判断网络
                    int networkType = NetworkChangeReceiver.getNetworkType();
                    // This stops the whole thread, not just the task, when a download started on
                    // Wi-Fi now sees mobile data or there is no network (-1). Message 17 goes to
                    // the handler and the task's state is left as it is.
                    if ((downloadNetworkType == ConnectivityManager.TYPE_WIFI
                            && networkType == ConnectivityManager.TYPE_MOBILE) || networkType == -1) {
                        //网络不可用, 通知界面并结束线程
                        tryCount = 9;
                        Message netMsg = Message.obtain();
                        netMsg.what = 17;
                        manager = DownloadManager.getInstanceByHash(managerHash);
                        if (manager != null) {
                            manager.handler.sendMessage(netMsg);
                            manager = null;
                        }
                        NetworkChangeReceiver.removeListener(this);
                        chunkReader.shutdown();
                        return;
                    }

                    // Every attempt after the first waits 2 s first; across ten attempts that adds
                    // up to 18 s of waiting.
                    if (tryCount != 0) {
                        try {
                            sleep(1000 * 2);
                        } catch (Exception e) {
                        }
                    }

                    //请求过程中的其他异常统一视为网络异常
                    try {
                        // Up to three requests are made per attempt: continue asks again when the
                        // length is unusable, and break proceeds. If all three miss, the loop ends
                        // with the last response's entity still in httpEntity.
                        for (int i2 = 0; i2 < 3; ++i2) {

                            networkType = NetworkChangeReceiver.getNetworkType();

                            // Besides the Wi-Fi-to-mobile switch, a trafficSavingType preference
                            // value of 2 forbids downloading on mobile data.
                            int netSwitch = PreferenceUtils.getInt(context, "Preferences", PrefKeys.trafficSavingType.key,
                                    ((Integer) PrefKeys.trafficSavingType.defaultValue).intValue());
                            if ((downloadNetworkType == ConnectivityManager.TYPE_WIFI
                                    && networkType == ConnectivityManager.TYPE_MOBILE)
                                    || (NetworkChangeReceiver.getNetworkType() == ConnectivityManager.TYPE_MOBILE
                                    && netSwitch == 2)) {
                                // tryCount = 9 makes the catch below treat this DownloadException
                                // as final, so it records a network failure instead of retrying.
                                tryCount = 9;
                                throw new DownloadException("netType" + networkType);
                            }

                            //执行真正的Http调用
                            Logger.debug(" begin to http download");

                            //已下载字节数等于文件大小时, 退回一个字节重新请求
                            if (task.size != 0 && task.downloadedBytes == task.size) {
                                // A fully counted file asks again from its last byte, which keeps
                                // the Range start inside the file. Example: size 5000 and offset
                                // 5000 give bytes=4999-, and the read loop adds that byte back.
                                task.setDownloadedBytes(task.size - 1);
                            }

                            // A new client is built for every request, with connect and read
                            // timeouts taken from the configuration.
                            final HttpClient httpClient = HttpClientFactory.create(context);
                            HttpGet httpGet = new HttpGet(task.url);
                            // An empty Accept-Encoding asks for the identity encoding, so offsets
                            // count raw bytes. Range asks for everything from the current offset,
                            // for example bytes=1000- after 1000 bytes.
                            httpGet.setHeader("Accept-Encoding", "");
                            httpGet.setHeader("Range", "bytes=" + task.downloadedBytes + "-");

                            HttpResponse httpResponse = httpClient.execute(httpGet);

                            int statusCode = httpResponse.getStatusLine().getStatusCode();
                            Logger.warn("download", "statusCode=" + statusCode);
                            // Codes below 303 go on, so 200 and 206 are handled below; 303 and
                            // above become a retryable DownloadException.
                            if (statusCode >= 303) {
                                Logger.warn("download", "err down url=" + task.url);
                                throw new DownloadException("statusCode" + httpResponse.getStatusLine().getStatusCode());
                            }

                            //如果服务器不支持断点续传，会返回200，我们从头重新下载
                            if (task.downloadedBytes > 0 && statusCode == 200) {
                                task.setDownloadedBytes(0L);
                            }

                            httpEntity = httpResponse.getEntity();

                            // A fresh start takes the size from Content-Length, and zero or -1
                            // (unknown) means another request. A resume keeps the size it already
                            // has and only needs the length to be known.
                            if (task.downloadedBytes <= 0) {
                                task.setSize(httpEntity.getContentLength());
                                //如果文件长度为0，表明没有成功获取到文件，进行重试
                                if (task.size <= 0) continue;
                            } else {
                                //如果文件长度为-1，表明没有成功获取到文件，进行重试
                                if (httpEntity.getContentLength() == -1) continue;
                            }

                            break;

                        }

                        //准备就绪、启动读磁盘的线程
                        //清空上次的数据缓冲区
                        InputStream entityInput = httpEntity.getContent();

                        // The new stream goes to the reader under its monitor. Chunks buffered by
                        // an earlier attempt are dropped and threads waiting on readyChunks are
                        // woken; threads waiting on the reader itself are woken only when there is
                        // a stream.
                        synchronized (chunkReader) {
                            chunkReader.input = entityInput;
                            synchronized (chunkReader.readyChunks) {
                                chunkReader.readyChunks.clear();
                                chunkReader.readyChunks.notifyAll();
                            }
                            if (entityInput != null) {
                                chunkReader.notifyAll();
                            }
                        }
                    } catch (DownloadException e) {
                        // DownloadExceptions pass through unchanged and keep any tryCount = 9 set
                        // above. Anything else from the request phase is logged and becomes a
                        // DownloadException, which is retried.
                        throw e;
                    } catch (Exception e) {
                        Logger.printError(e);
                        throw new DownloadException(e.toString());
                    }

                    File tmpFileTmp;
                    // The state is checked again after the request because a pause or reset may
                    // have arrived meanwhile. In that case the attempt ends at the else branch,
                    // and the finally block drains the entity.
                    if (TaskState.fromValue(task.state) != TaskState.STATE_INIT && TaskState.fromValue(task.state) != TaskState.STATE_PAUSE) {
                        // Only the first attempt marks the task STATE_DOWNING in the queue and
                        // reports it.
                        if (tryCount == 0) {
                            manager = DownloadManager.getInstanceByHash(managerHash);
                            if (manager == null) {
                                //停止读写线程
                                chunkReader.shutdown();
                                NetworkChangeReceiver.removeListener(this);
                                return;
                            } else {
                                //更新一下界面
                                manager.taskQueue.update(NetworkType.normal, task.getKey(), TaskState.STATE_DOWNING, ChildState.CHILD_EMPTY.code);
                                manager.sendTaskMessage(task);
                                manager = null;
                            }
                        }
                        // Missing directories and the temp file are created before opening. The
                        // temp name is the task key plus .tmp, the same name checked when
                        // resuming.
                        File savePath = new File(task.savePath);
                        if (!savePath.exists()) {
                            savePath.mkdirs();
                        }
                        tmpFileTmp = new File(savePath, task.getKey() + ".tmp");
                        if (!tmpFileTmp.exists()) {
                            tmpFileTmp.createNewFile();
                        }
                        tmpFile = new RandomWriteFile(tmpFileTmp, "rwd"); //write data/write data&metadata sync
                    } else {
                        break;
                    }
                    // Writing starts at the resumed offset, so bytes before it stay as they are;
                    // after a 200 reset the offset is 0.
                    tmpFile.seek(task.downloadedBytes);

                    Logger.debug("gggl", "not p2sp create file!");
                    Logger.debug("p2sp", " create the http randomAccess file " + task.appId);

                    //精确计算速度，记录开始值
                    long beginTimestamp = System.nanoTime();
                    //计算速度集合, 每0.9秒写入一次数据库
                    long speedWindow = 0;
                    // The read loop runs while bytes are missing and the task is STATE_DOWNING.
                    // Falling out of the condition, or a -1 status from the reader, leads to the
                    // completion check below.
                    while (true) {
                        if (task.downloadedBytes < task.size && TaskState.fromValue(task.state) == TaskState.STATE_DOWNING) {

                            //监控网络连接状态
                            networkType = NetworkChangeReceiver.getNetworkType();

                            //网络已断开, 没网, 重试直接退出
                            if ((downloadNetworkType == ConnectivityManager.TYPE_WIFI
                                    && networkType == ConnectivityManager.TYPE_MOBILE) || networkType == -1) {
                                // The same network rules as before the request are checked before
                                // every chunk, and tryCount = 9 makes any such failure final.
                                tryCount = 9;
                                throw new DownloadException("netType" + networkType);
                            }

                            int netType = PreferenceUtils.getInt(context, "Preferences", PrefKeys.trafficSavingType.key,
                                    ((Integer) PrefKeys.trafficSavingType.defaultValue).intValue());
                            if ((downloadNetworkType == ConnectivityManager.TYPE_WIFI
                                    && networkType == ConnectivityManager.TYPE_MOBILE)
                                    || (NetworkChangeReceiver.getNetworkType() == ConnectivityManager.TYPE_MOBILE
                                    && netType == 2)) {
                                tryCount = 9;
                                throw new DownloadException("netType" + networkType);
                            }

                            //从读取线程中获取数据, 该函数执行后, 数据已经写入文件
                            int[] readRet;
                            // readChunks writes what the reader has buffered into tmpFile and
                            // returns a pair: [0] is a status, where -1 ends the stream and -2 is
                            // an input error, and [1] is the number of bytes written.
                            try {
                                readRet = chunkReader.readChunks(tmpFile);
                            } catch (Exception e) {
                                Logger.printError(e);
                                // Errors are sorted by message text. No space becomes
                                // DownloadStateException, recorded as no space with no retry; Net
                                // error code: becomes a retryable DownloadException; anything else
                                // becomes FileWriteException, also recorded as no space.
                                // String.valueOf turns a null message into "null", which matches
                                // neither test.
                                if (String.valueOf(e.getMessage()).contains("No space")) {
                                    //写文件错误
                                    throw new DownloadStateException(e.toString());
                                } else if (String.valueOf(e.getMessage()).contains("Net error code:")) {
                                    //网络断开
                                    throw new DownloadException(e.getMessage());
                                } else {
                                    //默认错误为写文件错误
                                    throw new FileWriteException(e.toString());
                                }
                            }

                            // When the reader reports a positive status but delivered 100 bytes or
                            // fewer, the thread waits 80 ms before going on, and this sample's
                            // time includes that pause.
                            if (readRet[0] > 0 && readRet[1] <= 100) {
                                //延时毫秒
                                sleep(80);
                            }

                            //统计网络速度
                            long endTimestamp = (System.nanoTime());
                            // Time since the previous chunk, including the readChunks wait and any
                            // 80 ms pause, so the speed counts elapsed time rather than transfer
                            // time alone.
                            long payTimeNS = endTimestamp - beginTimestamp;
                            task.setDownloadedBytes(task.downloadedBytes + readRet[1]);

                            //速度集合超过 30 个数据时移除最旧的数据
                            QueueStats st = speedTracker;
                            int bytes = readRet[1];
                            Sample sample = null;
                            // The window keeps at most 31 samples. Once it holds 31, the oldest is
                            // removed, its values are subtracted from the totals, and the object
                            // is reused for the new sample.
                            if (st.items.size() > 30) {
                                sample = st.items.removeFirst();
                                st.totalNanos -= sample.nanos;
                                st.totalBytes -= sample.bytes;
                            }
                            if (sample == null) {
                                sample = new Sample(payTimeNS, bytes);
                            } else {
                                sample.nanos = payTimeNS;
                                sample.bytes = bytes;
                            }

                            st.items.addLast(sample);
                            st.totalNanos += payTimeNS;
                            st.totalBytes += bytes;
                            // Bytes per second over the window. Example: 62000 bytes over
                            // 500000000 ns gives 1000000000 × 62000 / 500000000 = 124000; a zero
                            // time total gives 0.
                            task.speed = (st.totalNanos == 0) ? 0 : (int) (1000000000L * st.totalBytes / st.totalNanos);

                            //收集速度集合信息
                            speedWindow += payTimeNS;
                            // After about every 0.9 s of accumulated chunk time, progress is
                            // saved, the manager is checked, the pause flag is honoured and the UI
                            // is refreshed; between those points only the in-memory task changes.
                            if (speedWindow > 899999999L) { //900ms
                                speedWindow = 0;

                                //写下数据库,保存当前的下载进度
                                DownloadDao.saveDownload(context, task, true);

                                //下载管理器已释放, 线程结束
                                manager = DownloadManager.getInstanceByHash(managerHash);
                                if (manager == null) {
                                    chunkReader.shutdown();
                                    NetworkChangeReceiver.removeListener(this);
                                    return;
                                }
                                //暂停时等待, 在锁内检查, 不会错过恢复的通知
                                synchronized (manager.pauseFlag) {
                                    if (manager.pauseFlag.paused) {
                                        // This blocks the thread inside the read loop until
                                        // another thread notifies pauseFlag, and the stream and
                                        // file stay open while it waits.
                                        manager.pauseFlag.wait();
                                    }
                                }
                                //刷新ui
                                manager.sendTaskMessage(task);
                                manager = null;
                            }

                            //-1 表示读取结束, 进入完成判断
                            if (readRet[0] != -1) {
                                // Status -2 becomes a retryable DownloadException. Any other
                                // status except -1 continues reading, with the end of this chunk
                                // as the next start time.
                                if (readRet[0] == -2) {
                                    throw new DownloadException("input io err");
                                }

                                //记录开始时间
                                beginTimestamp = endTimestamp;
                                continue;
                            }
                        }

                        //必须先清空所有的缓存
                        chunkReader.clearBuffers();

                        // Completion needs the byte count to equal the size exactly, a task that
                        // is neither paused nor reset, and a manager that is still present.
                        if (task.downloadedBytes == task.size && TaskState.fromValue(task.state) != TaskState.STATE_PAUSE
                                && TaskState.fromValue(task.state) != TaskState.STATE_INIT
                                && DownloadManager.getInstanceByHash(managerHash) != null) {

                            // startTime is set to the completion time here.
                            task.startTime = System.currentTimeMillis();

                            //如果文件已经下载完成了，改名
                            String destName = task.fileName.replaceAll("[\\?\\\\/:|<>\\*]", " ").replaceAll("\\s+", " ");

                            File destFile = new File(task.savePath, destName);
                            Random random = new Random();
                            int randomInt = random.nextInt();
                            final String cleanName = destName;
                            // On a name clash, a random number goes before the first dot, or at
                            // the end when there is no dot, and each try draws a new number.
                            // Example: game.v2.apk becomes game(123).v2.apk and readme becomes
                            // readme(123); nextInt may be negative, giving game(-42).v2.apk.
                            while (destFile.exists()) {
                                destName = cleanName.replaceFirst("\\.", "(" + randomInt + ").");
                                if (destName.equals(cleanName)) {
                                    destName = cleanName + "(" + randomInt + ")";
                                }
                                destFile = new File(task.savePath, destName);
                                randomInt = random.nextInt();
                            }

                            // A failed rename throws FileWriteException, which the catch records
                            // as a no-space failure without retrying; the temp file stays where it
                            // is.
                            final boolean renamed = tmpFileTmp.renameTo(destFile);
                            Logger.debug("DownloadAdapter", renamed ? "renameSuccess..." : "renameFaild...");
                            if (!renamed) {
                                throw new FileWriteException("rename " + tmpFileTmp + " failed");
                            }

                            //notify download file complete, add index
                            Context scanContext = this.context;
                            String absolutePath = destFile.getAbsolutePath();
                            // The media scanner is asked to index the new file, and any error is
                            // ignored.
                            if (scanContext != null && absolutePath != null) {
                                try {
                                    Intent intent = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE");
                                    intent.setData(Uri.fromFile(new File(absolutePath)));
                                    scanContext.sendBroadcast(intent);
                                } catch (Throwable e) {
                                }
                            }

                            // For type 111 tasks without a package name, the file is read as a
                            // package archive: its versionCode goes into rating and its
                            // versionName into md5. Any failure, a null result included, is
                            // swallowed and leaves these fields as they were.
                            if (task.type == 111 && TextUtils.isEmpty(task.packageName)) {
                                try {
                                    PackageManager pm = context.getPackageManager();
                                    PackageInfo packageInfo = pm.getPackageArchiveInfo(destFile.getAbsolutePath(),
                                            PackageManager.GET_ACTIVITIES);
                                    task.packageName = packageInfo.packageName;
                                    task.rating = packageInfo.versionCode;
                                    task.md5 = packageInfo.versionName;
                                } catch (Exception e) {
                                }
                            }

                            // Only files under Config.storageDir get their permissions widened:
                            // the directory becomes readable and searchable by everyone, and the
                            // file readable by everyone and writable and executable by its owner.
                            // Before API 9, or if a setter throws, chmod 705 on the directory and
                            // 744 on the file are used instead.
                            if (tmpFileTmp.getAbsolutePath().contains(Config.storageDir)) {
                                try {
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                                        destFile.getParentFile().setReadable(true, false);
                                        destFile.getParentFile().setExecutable(true, false);
                                        destFile.setExecutable(true, true);
                                        destFile.setReadable(true, false);
                                        destFile.setWritable(true, true);
                                    } else {
                                        DeviceUtils.execCommand("chmod 705 " + destFile.getParentFile().getAbsolutePath());
                                        DeviceUtils.execCommand("chmod 744 " + destFile.getAbsolutePath());
                                    }
                                } catch (Throwable e) {
                                    DeviceUtils.execCommand("chmod 705 " + destFile.getParentFile().getAbsolutePath());
                                    DeviceUtils.execCommand("chmod 744 " + destFile.getAbsolutePath());
                                }
                            }

                            // The stored name is the final one, including any (n) added above, so
                            // later lookups and pruning see the renamed file.
                            task.setFileName(destName);

                            //更新状态为完成
                            task.setState(TaskState.STATE_FINISH);

                            /*------------------下载好了之后的操作-----------------*/
                            DownloadDao.saveDownload(context, task, true);

                            //线程已经结束
                            manager = DownloadManager.getInstanceByHash(managerHash);
                            if (manager == null) {
                                chunkReader.shutdown();
                                NetworkChangeReceiver.removeListener(this);
                                return;
                            }
                            //修改状态为完成, 并更新ui线程
                            manager.taskQueue.update(NetworkType.normal, task.getKey(), TaskState.STATE_FINISH, ChildState.CHILD_EMPTY.code);
                            manager.sendTaskMessage(task);
                            manager = null;

                            //删除同包名的旧版本文件
                            if (task.type == 111) {
                                List<DownloadBean> list = DownloadDao.queryFinished(context, task.packageName);
                                if (list != null) {
                                    for (DownloadBean t : list) {
                                        if (TextUtils.equals(t.getKey(), task.getKey())) {
                                            continue;
                                        }
                                        if (!TextUtils.equals(t.savePath, task.savePath) || !TextUtils.equals(t.fileName, task.fileName)) {//目录或文件名不同的旧数据删除之
                                            if (t.rating <= task.rating) {
                                                try {
                                                    File file = new File(t.savePath, t.fileName);
                                                    if (file.exists()) {
                                                        file.delete();
                                                    }
                                                } catch (Exception e) {

                                                }
                                            }
                                        }
                                    }
                                }
                            }

                            // This task is done, and the outer loop asks for the next one.
                            break retry;
                        }

                        // Fewer bytes than the size, with the task neither paused nor reset and
                        // the manager still present: the catch retries this RuntimeException until
                        // tryCount reaches 9 and then records a plain failure.
                        if (TaskState.fromValue(task.state) != TaskState.STATE_PAUSE
                                && TaskState.fromValue(task.state) != TaskState.STATE_INIT
                                && DownloadManager.getInstanceByHash(managerHash) != null) {
                            throw new RuntimeException("下载到" + task.downloadedBytes + "/" + task.size + "中断");
                        }

                        // Reached with the manager gone while the task is not paused. This break
                        // leaves only the read loop, so the retry loop starts another attempt.
                        if (TaskState.fromValue(task.state) != TaskState.STATE_PAUSE
                                && TaskState.fromValue(task.state) != TaskState.STATE_INIT) {
                            Logger.error("不可能的逻辑,出现该状况重试下载");
                            break;
                        }

                        Logger.debug("p2sp", " pause download(run)");
                        // Paused or reset: stop this task without marking it failed.
                        break retry;
                    }
                } catch (Exception e) {

                    Logger.printError(e);

                    // The failed attempt's buffered chunks are dropped before any retry reuses the
                    // reader.
                    chunkReader.clearBuffers();

                    // The final state packs the failure and its cause into one int,
                    // STATE_FAILED.value ORed with a ChildState code. A continue starts the next
                    // attempt; falling through records the failure.
                    int state = TaskState.STATE_FAILED.value;
                    if (e instanceof DownloadStateException) {
                        //空间满
                        state |= ChildState.CHILD_FAILED_NO_SPACE.code;
                    } else if (e instanceof DownloadException) {
                        // Network errors are retried until tryCount reaches 9, and paths that set
                        // tryCount = 9 before throwing fail at once. Example: a timeout on the
                        // third attempt (tryCount 2) leads to a fourth attempt after 2 s.
                        if (tryCount >= 9) {
                            //网络问题，已经超出可重试次数
                            state |= ChildState.CHILD_FAILED_NET_ERR.code;
                        } else continue;
                    } else if (e instanceof FileWriteException) {
                        //空间满
                        state |= ChildState.CHILD_FAILED_NO_SPACE.code;
                    } else if (tryCount < 9) {
                        // Other exceptions, such as the incomplete-download RuntimeException, are
                        // retried the same way; on the last attempt they fall through with plain
                        // STATE_FAILED.
                        continue;
                    }
                    // A pause or reset that arrived during the failed attempt takes precedence
                    // over the failure.
                    if (TaskState.fromValue(task.state) == TaskState.STATE_INIT || TaskState.fromValue(task.state) == TaskState.STATE_PAUSE) {
                        break;
                    }
                    task.state = state;
                    manager = DownloadManager.getInstanceByHash(managerHash);
                    if (manager == null) {
                        chunkReader.shutdown();
                        NetworkChangeReceiver.removeListener(this);
                        return;
                    }
                    // The packed state is split back into its TaskState and child code for the
                    // queue, then saved and reported.
                    manager.taskQueue.update(NetworkType.normal, task.getKey(), TaskState.fromValue(task.state), ChildState.maskToShort(task.state));
                    DownloadDao.saveDownload(context, task, true);
                    manager.sendTaskMessage(task);
                    manager = null;
                    // A failed task gets no further attempts, and the outer loop moves on.
                    break;
                } finally {
                    // This runs after every attempt: the temp file is closed and the entity is
                    // drained on a background task, so the next attempt opens both afresh.
                    try {
                        if (tmpFile != null) {
                            tmpFile.close();
                        }
                        if (httpEntity != null) {
                            BackgroundTask.run(new NormalConsumeContentTask(this, httpEntity), true);
                        }
                    } catch (Exception e) {
                        Logger.printError(e);
                    }
                }
            }
        }
        // The tail is reached only after the queue returned no task.
        NetworkChangeReceiver.removeListener(this);

        manager = DownloadManager.getInstanceByHash(managerHash);
        if (manager == null) {
            chunkReader.shutdown();
            return;
        }
        // With no normal tasks left, Wi-Fi tasks waiting and the device on Wi-Fi, message 7 goes
        // to the handler.
        if (manager.taskQueue.normalTaskCount() == 0 && manager.taskQueue.wifiWaitingCount() > 0
                && NetworkChangeReceiver.getNetworkType() == ConnectivityManager.TYPE_WIFI) {
            Message msg = Message.obtain();
            msg.what = 7;
            manager.handler.sendMessage(msg);
        }
        chunkReader.shutdown();
    }

    /**
     * The reader is created and started before this thread, and only if the manager exists;
     * otherwise nothing runs and chunkReader stays null. run() needs the reader, so the thread
     * must be started through this method.
     */
    @Override
    public final synchronized void start() {
        this.manager = DownloadManager.getInstanceByHash(managerHash);
        if (manager != null) {
            this.chunkReader = new DownloadReader(this);
            this.chunkReader.start();
            super.start();
        }
    }
}
