/*
 * Fakes a resolved activity so the download offer can sit in the same list as real homes; the
 * parcel constructor lets the CREATOR rebuild this subclass rather than a plain ResolveInfo.
 */
package com.lge.homeselector;

import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * The row that offers to download the Home4 launcher (com.lge.launcher2) through App Manager.
 * Its label is this app's string, resolved without a Context through resolvePackageName.
 */
public final class Home4DownloadInfo extends ResolveInfo {
    public static final Parcelable.Creator CREATOR = new Home4DownloadInfoCreator();

    public Home4DownloadInfo() {
        activityInfo = new ActivityInfo();
        activityInfo.packageName = "com.lge.launcher2";
        activityInfo.name = activityInfo.packageName;
        activityInfo.applicationInfo = new ApplicationInfo();
        activityInfo.applicationInfo.packageName = activityInfo.packageName;
        // With labelRes set, loadLabel looks the resource up in this package rather than in
        // com.lge.launcher2.
        resolvePackageName = "com.lge.homeselector";
        labelRes = R.string.home4_download_label;
    }

    Home4DownloadInfo(Parcel parcel) {
        // Reads a plain ResolveInfo, then copies its fields, labelRes and resolvePackageName
        // included.
        super(ResolveInfo.CREATOR.createFromParcel(parcel));
    }
}
