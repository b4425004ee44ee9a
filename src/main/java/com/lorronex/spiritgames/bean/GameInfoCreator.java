/*
 * Rebuilds GameInfo objects from a Parcel through its Parcel constructor and supplies typed
 * GameInfo arrays for the Parcelable machinery.
 */
package com.lorronex.spiritgames.bean;

import android.os.Parcel;
import android.os.Parcelable;

final class GameInfoCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel in) {
        return new GameInfo(in);
    }

    @Override
    public final Object[] newArray(int size) {
        return new GameInfo[size];
    }
}
