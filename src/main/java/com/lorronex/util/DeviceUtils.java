/*
 * Gathers device facts through Android and shell calls: free space under a path, the wlan0 MAC
 * address read with cat, and whether external storage may be used. The storage check first needs
 * an active Wi-Fi connection from NetworkUtils, then checks the mount state, the directory, the
 * platform version, the free fraction and the free bytes, and returns false at the first check
 * that fails. Running a command prints its output to standard out only when Config.debugEnabled is
 * set.
 */
package com.lorronex.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;

import com.lorronex.network.DeviceInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;

/**
 * 定义公用方法
 */
public final class DeviceUtils {

    /**
     * Multiplies available blocks by block size, so 1000 blocks of 4096 bytes give 4096000, and
     * returns -1 if anything throws, including a null path.
     */
    public static  long  getAvailableSpace(File storagePath){
        try {
            final StatFs stat = new StatFs(storagePath.getPath());
            final long blockSize = stat.getBlockSize();
            final long availableBlocks = stat.getAvailableBlocks();
            return availableBlocks * blockSize;
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Returns the first line the command prints, trimmed, or the fallback value when no line comes
     * back or reading fails; the process is destroyed on every path.
     */
    public static String getWlanMacAddress() {
        final String defaultMac = "0000000000000";
        Process pp = null;
        String move = "";
        try {
            pp = Runtime.getRuntime().exec("cat /sys/class/net/wlan0/address ");
            InputStreamReader ir = new InputStreamReader(pp.getInputStream());
            LineNumberReader input = new LineNumberReader(ir);
            while (null != move) {
                move = input.readLine();
                if (move != null)
                    return move.trim();
            }
        } catch (IOException e) {
            Logger.printError(e);
        } finally {
            if (pp != null)
                pp.destroy();
        }
        return defaultMac;
    }


    /**
     * Starts the command without waiting for it; only in debug mode is its output read and
     * printed.
     */
    public static void execCommand(String command) {
        Runtime runtime = Runtime.getRuntime();

        try {
            Process proc = runtime.exec(command);
            if (Config.debugEnabled) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(proc.getInputStream()));
                String line = null;
                while ((line = reader.readLine()) != null) {
                    System.out.println(line);
                }
                reader.close();
            }
        } catch (IOException e) {
            Logger.printError(e);
        }
    }

    /**
     * The do-while(false) block lets each failed storage check break straight to the false result.
     */
    public static boolean canUseExternalStorage(Context context) {
        //先判断网络
        boolean isNetworkAvailable = false;
        if (NetworkUtils.isNetworkAvailable(context))
        {
                final NetworkInfo networkInfo =  NetworkUtils.getActiveNetworkInfo(context);
                if(networkInfo.getType() == ConnectivityManager.TYPE_WIFI)
                 isNetworkAvailable = true;
        }
        if(!isNetworkAvailable)
            return false;
        boolean canUse = false;
        do {
            // get state of external storage
            final String extState = Environment.getExternalStorageState();
            if (!TextUtils
                    .equals(extState, Environment.MEDIA_MOUNTED)) {
                break;
            }

            final File externalDir = Environment.getExternalStorageDirectory();
            if (externalDir == null || TextUtils.isEmpty(externalDir.getPath())) {
                break;
            }

            if (!externalDir.exists()) {
                break;
            }


            // available rate on external storage
            try {
                final StatFs stat = new StatFs(externalDir.getPath());

                // Devices whose DeviceInfo.getVersion() is at or below R stop here, so only later
                // versions can reach a true result.
                if (DeviceInfo.getVersion() <= Build.VERSION_CODES.R)
                    break;

                long availableBlocks = stat.getAvailableBlocks();
                long blockCount = stat.getBlockCount();
                // Free share of the blocks: 90 free out of 1000 gives 0.09 and fails, and exactly
                // 0.1 fails as well.
                float rate = (availableBlocks * 1.0f / blockCount);
                if (rate <= 0.1f)//比1/10低, 不道行
                    break;

                // A -1 from getAvailableSpace also falls below the threshold, so a failed
                // measurement gives false.
                long availableSize = getAvailableSpace(externalDir);
                // at least 50 MB must be free
                if(availableSize <= 52428800L)
                       break;
            } catch (Exception e) {
                break;
            }

            canUse = true;
        } while (false);
        return canUse;
    }
}
