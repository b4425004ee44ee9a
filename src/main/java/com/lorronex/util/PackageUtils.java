package com.lorronex.util;

import android.content.Context;
import android.content.pm.PackageInfo;

import java.io.File;

public final class PackageUtils {
    /**
     * Returns 1 when the installed versionCode is below versionCode (5 against 7), 0 when at or
     * above, and -1 when the package is missing or lookup fails.
     */
    public static int compareVersion(final Context context, String packageName, final int versionCode) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(packageName,0);
            if(info != null){
                if(info.versionCode < versionCode)
                    return 1;
                else if(info.versionCode >=versionCode)
                    return 0;
            }
        } catch (Exception e) {

        }

        return -1;

    }

    /**
     * Empty files count as missing.
     */
    public static boolean fileExists(final String dir, final String fileName) {
        final File file = new File(dir,fileName);
        return file.exists() && file.length() > 0;
    }
}
