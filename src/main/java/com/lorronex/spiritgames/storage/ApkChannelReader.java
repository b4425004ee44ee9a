/*
 * Reads a value encoded in the name of a META-INF entry of the app's own installed APK. It does so
 * by opening the APK as a zip and scanning its entries directly.
 */
package com.lorronex.spiritgames.storage;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import java.io.IOException;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import com.lorronex.util.Logger;

public final class ApkChannelReader {
    private static final String SPLIT = "_";
    static String channelCache;

    /**
     * Finds the first entry of the installed APK under "META-INF/" that starts
     * with the given prefix and returns the part of its name after the first
     * "_", or "" if there is none.
     */
    static String readMetaInfValue(final Context context, String metaInfPrefix) {
        // sourceDir is the path of the installed APK file, which is opened as a zip below.
        ApplicationInfo ai = context.getApplicationInfo();
        String sourceDir = ai.sourceDir;
        ZipFile zipFile = null;
        Enumeration<? extends ZipEntry> entries;
        String name = "";

        final String metaInf = "META-INF/" + metaInfPrefix;
        try {
            zipFile = new ZipFile(sourceDir);
            ZipEntry entry;
            for (entries = zipFile.entries(); entries.hasMoreElements();) {
                entry = entries.nextElement();
                name = entry.getName();
                if (name.startsWith(metaInf)) {
                    break;
                }
                // Clearing the name for a non-matching entry keeps it "" if the scan ends without
                // a hit.
                name = "";
            }
        } catch (IOException e) {
            // If the APK can't be opened, name is still "" and the method returns "".
            Logger.printError(e);
        } finally {
            if (zipFile != null) {
                try {
                    zipFile.close();
                } catch (IOException e) {
                    Logger.printError(e);
                }
            }
        }
        String channel = "";
        // Example: prefix "chan" matching "META-INF/chan_abc_d" splits into three pieces, so the
        // result is "abc_d", everything after the first "_". A name with no "_", or with only a
        // trailing one, splits into one piece and gives "".
        String temp[] = name.split(SPLIT);
        if (temp.length >= 2) {
            return name.substring(temp[0].length() + 1);
        }
        return channel;

    }

}
