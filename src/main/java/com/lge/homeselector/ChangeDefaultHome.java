/*
 * Receives a broadcast that names a package, makes that package's home activity the default home,
 * and then launches it. onReceive asks the PackageManager for every activity that answers MAIN
 * with HOME and picks the target through findActivityByPackage. It then clears the preferred
 * activities of every home package and registers one preferred activity that covers the whole home
 * set. The broadcast must carry a string extra "packageName"; without it, or when no home activity
 * belongs to that package, nothing changes.
 */
package com.lge.homeselector;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;

import java.util.List;
import java.util.Set;

public class ChangeDefaultHome extends BroadcastReceiver {

    // Returns the last home activity whose package matches the given name.
    private static ResolveInfo findActivityByPackage(List<ResolveInfo> homes,
            String name) {
        ResolveInfo foundResolveInfo = null;
        for (ResolveInfo info : homes) {
            if (name.equals(info.activityInfo.packageName)) {
                foundResolveInfo = info;
            }
        }
        return foundResolveInfo;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        PackageManager pm = context.getPackageManager();

        Intent categoryLauncher = new Intent();
        categoryLauncher.setAction(Intent.ACTION_MAIN);
        categoryLauncher.addCategory(Intent.CATEGORY_HOME);

        List<ResolveInfo> homes = pm.queryIntentActivities(
                categoryLauncher, 0);

        Bundle bundle = intent.getExtras();
        if (null == bundle)
            return;
        String query = bundle.getString("packageName");
        if (null == query)
            return;
        ResolveInfo targetHome = findActivityByPackage(homes, query);
        if (targetHome == null)
            return;
        int homeSize = homes.size();
        ComponentName[] comp_homes = new ComponentName[homeSize];
        // defMatch ends as the highest match value among the homes (values 3 and 5 give 5) and is
        // passed to addPreferredActivity as the match strength of the new preference.
        int defMatch = 0;

        for (int i = 0; i < homeSize; i++) {
            ResolveInfo ri = homes.get(i);
            comp_homes[i] = new ComponentName(ri.activityInfo.packageName,
                    ri.activityInfo.name);
            if (ri.match > defMatch)
                defMatch = ri.match;

            // Every home package is cleared before the new preference is added, so an older
            // default home cannot outrank the one registered below.
            pm.clearPackagePreferredActivities(comp_homes[i].getPackageName());
        }

        ActivityInfo ai = targetHome.activityInfo;
        ComponentName cn = new ComponentName(ai.packageName, ai.name);

        Intent intent_launcher = new Intent();
        intent_launcher.setAction(Intent.ACTION_MAIN);
        intent_launcher.addCategory(Intent.CATEGORY_HOME);
        intent_launcher.setComponent(cn);

        IntentFilter selectedFilter = new IntentFilter();
        selectedFilter.addAction(categoryLauncher.getAction());

        Set<String> categories = categoryLauncher.getCategories();
        if (categories != null) {
            for (String category : categories) {
                selectedFilter.addCategory(category);
            }
        }
        // Implicit activity starts carry CATEGORY_DEFAULT, so the preferred filter must list it to
        // match a later home intent.
        selectedFilter.addCategory(Intent.CATEGORY_DEFAULT);
        pm.addPreferredActivity(selectedFilter, defMatch, comp_homes,
                intent_launcher.getComponent());
        // NEW_TASK is required because a receiver's Context is not an Activity.
        intent_launcher.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent_launcher);

    }
}
