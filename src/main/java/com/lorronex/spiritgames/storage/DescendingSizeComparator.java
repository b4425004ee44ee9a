/*
 * Orders ExternalStorageInfo entries so the one with the larger availableSize sorts first.
 */
package com.lorronex.spiritgames.storage;

import java.util.Comparator;

final class DescendingSizeComparator implements Comparator {

    DescendingSizeComparator() {
    }

    @Override
    public final int compare(final Object o1, final Object o2) {
        // The long difference is reduced to its sign instead of being cast to int; a difference of
        // 4294967296 would cast to 0.
        long res = ((ExternalStorageInfo) o1).availableSize
                - ((ExternalStorageInfo) o2).availableSize;
        if (res > 0) {
            return -1;
        } else if (res < 0) {
            return 1;
        } else {
            return 0;
        }
    }

}
