/*
 * Creator used by Android Parcel unmarshalling to rebuild DownloadBean objects and allocate arrays
 * of them.
 */
package com.lorronex.download2;

import android.os.Parcel;
import android.os.Parcelable;

final class TaskCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel source) {
        return new DownloadBean(source);
    }

    @Override
    public final Object[] newArray(int size) {
        return new DownloadBean[size];
    }
}
