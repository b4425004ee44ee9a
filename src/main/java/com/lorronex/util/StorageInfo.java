/*
 * Holds a storage volume's path, total space and free space; only the path is public, and the
 * constructor and sizes are reachable only within the package.
 */
package com.lorronex.util;

public final class StorageInfo {
    StorageInfo() {

    }

    public String volumePath;      //存储路径

    long totalSize;         //全部空间

    long availableSize;     //可用空间

    @Override
    public String  toString() {
        return "ExternalStorageInfo [volumePath=" + volumePath + ", totalSize=" + totalSize
                + ", availableSize=" + availableSize + "]";
    }
}
