/*
 * Orders StorageInfo objects by availableSize, largest first: 500 against 200 gives -1, so the
 * entry with 500 sorts earlier.
 */
package com.lorronex.util;

import java.util.Comparator;

public final class SizeComparator implements Comparator {

    public SizeComparator() {
    }

    @Override
    public final  int compare(final  Object lhs, final  Object rhs) {
        final StorageInfo lhsStorageInfo = (StorageInfo) lhs;
        final StorageInfo rhsStorageInfo = (StorageInfo) rhs;
        // Only the sign of the long difference is returned, so no int cast can truncate large
        // sizes.
        long availableSize = lhsStorageInfo.availableSize - rhsStorageInfo.availableSize;
        if (availableSize > 0)
            return -1;//如果lhs的存储大于rhs,排前面
        if (availableSize < 0)
            return 1;
        return 0;
    }

}
