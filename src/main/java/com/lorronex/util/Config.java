/*
 * Holds the global debug switch that gates Logger and command output, and the storage paths built
 * when the class loads.
 */
package com.lorronex.util;

import android.os.Environment;

public final class Config {

    public  static  boolean  debugEnabled = false;

    public static final String storageDir = Environment.getExternalStorageDirectory().getAbsolutePath()
            + "/examplevendor";

    public final static String jsonDir = storageDir + "/json/";

}
