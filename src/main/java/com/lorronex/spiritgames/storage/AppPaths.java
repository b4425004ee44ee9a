/*
 * Computes the app's storage root and its json subfolder once, when the class is first loaded.
 * FileWriteTask writes into the subfolder.
 */
package com.lorronex.spiritgames.storage;

import com.lorronex.spiritgames.activity.LorronexApplication;

public final class AppPaths {

    public static final String rootDir = StorageUtils
            .getShenyouDirectory(LorronexApplication.getInstance());

    public static final String jsonDir = rootDir + "/json/";

}
