/*
 * Turns byte counts into short size strings with one decimal in B, KB, MB or GB steps of 1024, and
 * passes a listener on to the download manager.
 */
package com.lorronex.download2;

import android.content.Context;

import java.text.DecimalFormat;

public final class FileUtils {
    public static String formatSize(long size) {
        final String ret;
        final DecimalFormat format = new DecimalFormat("0.00");
        // Dropping the maximum below the pattern's two-digit minimum lowers the minimum too, so
        // 1536 bytes prints 1.5KB and 1048576 bytes prints 1.0MB.
        format.setMaximumFractionDigits(1);
        if (size < 1024) {
            ret = size + "B";
        } else {
            // 使用浮点除法，保留一位小数
            double kbSize = size / 1024D;
            if (kbSize < 1024) {
                ret = format.format(Math.round(kbSize * 10F) / 10F) + "KB";
            } else {
                double mbSize = kbSize / 1024D;
                if (mbSize < 1024) {
                    ret = format.format(Math.round(mbSize * 10F) / 10F) + "MB";
                } else {
                    double gsize = mbSize / 1024D;
                    ret = format.format(Math.round(gsize * 10F) / 10F) + "GB";
                }
            }
        }
        return ret;
    }

	public static void load(Context context, Listener listener) {
		DownloadManager.addListener(context, listener);
	}

}
