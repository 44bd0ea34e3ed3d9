/*
 * Parcelable creator that rebuilds Home4DownloadInfo objects from a Parcel and allocates typed
 * arrays of them.
 */
package com.lge.homeselector;

import android.os.Parcel;
import android.os.Parcelable;

final class Home4DownloadInfoCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        return new Home4DownloadInfo(parcel);
    }
    @Override
    public final Object[] newArray(int count) {
        return new Home4DownloadInfo[count];
    }
}
