/*
 * Runs only in a managed profile, where it rebuilds the profile's cross-profile intent forwarding
 * and hides the home selector. It resets this user's cross-profile filters, then re-adds the
 * resolved filter of each activity in this app whose meta-data sets PRIMARY_PROFILE_CONTROLLED, so
 * matching intents are forwarded to the system user. Finally it disables HomeSelector for the
 * profile without killing the app. Any broadcast action triggers this; the action is only logged.
 */
package com.lge.homeselector;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.UserInfo;
import android.os.UserHandle;
import android.os.UserManager;
import android.util.Log;

import java.util.List;

public class ManagedProfileBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        final UserManager um = (UserManager) context
                .getSystemService(Context.USER_SERVICE);
        UserInfo userInfo = um.getUserInfo(um.getUserHandle());
        boolean isProfile = userInfo.isManagedProfile();
        Log.d("ManagedProfile", "isProfile = " + isProfile);
        if (!isProfile)
            return;

        String action_name = intent.getAction();
        Log.d("ManagedProfile", "action_name = " + action_name);
        final PackageManager pm = context.getPackageManager();
        // Clearing first keeps repeated broadcasts from stacking duplicate filters.
        pm.clearCrossProfileIntentFilters(UserHandle.myUserId());
        Intent queryIntent = new Intent();
        queryIntent.addCategory(Intent.CATEGORY_DEFAULT);
        queryIntent.setPackage(context.getPackageName());
        // GET_RESOLVED_FILTER fills info.filter and GET_META_DATA fills activityInfo.metaData;
        // entries that lack either are skipped below.
        List<ResolveInfo> result = pm.queryIntentActivities(queryIntent,
                PackageManager.GET_RESOLVED_FILTER
                        | PackageManager.GET_ACTIVITIES
                        | PackageManager.GET_META_DATA);
        int size = result.size();
        for (int i = 0; i < size; i++) {
            ResolveInfo info = result.get(i);
            if ((info.filter != null) && (info.activityInfo != null)
                    && (info.activityInfo.metaData != null)) {
                if (info.activityInfo.metaData.getBoolean(
                        "com.android.settings.PRIMARY_PROFILE_CONTROLLED")) {
                    // SKIP_CURRENT_PROFILE makes matching intents resolve in the system user
                    // instead of in this profile.
                    pm.addCrossProfileIntentFilter(info.filter,
                            UserHandle.myUserId(), UserHandle.USER_SYSTEM,
                            PackageManager.SKIP_CURRENT_PROFILE);
                }
            }
        }
        ComponentName componentName = new ComponentName(context,
                HomeSelector.class);
        pm.setComponentEnabledSetting(componentName,
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);
    }
}
