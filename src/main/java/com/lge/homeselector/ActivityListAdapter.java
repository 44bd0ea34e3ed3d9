/*
 * Lists the activities that handle the given intent as rows for HomeSelector. The constructor
 * queries matching activities and drops those with positive priority, then sorts them by label. It
 * lets an operator-specific builder reorder them and may append a Home4DownloadInfo download row.
 * addGroup then turns consecutive equal-label entries into ActivityItem rows in mList, which backs
 * getCount, getView, intentForPosition and resolveInfoForPosition. If exactly one entry remains,
 * it is registered as the preferred activity. mList stays null when the first query finds nothing,
 * so getCount returns 0 and both position lookups return null.
 */
package com.lge.homeselector;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

final class ActivityListAdapter extends BaseAdapter {
	private final LayoutInflater mInflater;
	/* I think that it would be better to integrate this intent into the HomeSelector */
	private final Intent mIntent;
    /**
     * One ActivityItem per visible row in display order; it is only created when the initial query
     * returns at least one entry.
     */
    List<ActivityItem> mList;
    /**
     * Supplies the package manager, the intent used to re-query, the description lookup, the theme
     * and isPackageInstalled.
     */
    private HomeSelector mHome;

    /* Builds the list of home activities shown by HomeSelector. */
    public ActivityListAdapter(HomeSelector home, Context context, Intent intent) {
        mHome = home;
        // The copy has no component, so intentForPosition can set one per row without changing the
        // caller's intent.
        mIntent = new Intent(intent);
        mIntent.setComponent(null);

        mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        List<ResolveInfo> list = new ArrayList<ResolveInfo>();
        // resolveList keeps the raw query result, while list is a separate copy that the steps
        // below filter, clear and refill.
        resolveList = home.packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY | 
                                                                       PackageManager.GET_RESOLVED_FILTER);
        list.addAll(resolveList);
        int listSize = list.size();
        if (listSize > 0) {

            /* remove duplicate, extra ResolveInfo by priority */
            for (int i = listSize - 1; i >= 0; i--) {
                ResolveInfo ri_i = list.get(i);
                if (ri_i.priority > 0) {
                    list.remove(i);
                    // Keeps listSize equal to list.size(), because the sort and the later checks
                    // rely on it.
                    listSize--;
                }
            }

            /* Sort in allphabetical order */
            if (listSize > 1) {
                Collections.sort(list, new ResolveInfo.DisplayNameComparator(home.packageManager));
            }

            /* Build list for targetOperator */
            if (HomeSelector.targetOperator.equals("DCM")) {
                list = buildDcmList(list);
            } else {
                list = buildDefaultList(list);
            }
            /* append app_box in list if home4 is not installed.*/
            if (mHome.isPackageInstalled("com.lge.launcher2")) {
                Log.i("HomeSelector", "Home4 already installed.");
            } else { 
                // The download row is added only when the launcher package is missing and
                // isHome4Downloadable agrees, so at most one such row is added.
                if(isHome4Downloadable()) {
                    Home4DownloadInfo homeInfo = new Home4DownloadInfo();
                    list.add(homeInfo);
                }
            }
            int listCount = list.size();

            mList = new ArrayList<ActivityItem>();

            if (list != null && listCount > 0) {
                ResolveInfo ro = list.get(0);
                CharSequence roLabel = ro.loadLabel(home.packageManager);
                int start = 0;
                // Closes a group each time the label changes. For labels [A, A, B], the loop calls
                // addGroup(0, 1) when it reaches B, and the final call after the loop adds (2, 2).
                for (int i = 0; i < listCount; i++) {
                    // Falls back to the package name when the label is null. Only the first ro can
                    // reach this, because later ro labels come from rnLabel, which is already
                    // non-null.
                    if (roLabel == null) {
                        roLabel = ro.activityInfo.packageName;
                    }
                    ResolveInfo rn = list.get(i);
                    CharSequence rnLabel = rn.loadLabel(home.packageManager);
                    if (rnLabel == null) {
                        rnLabel = rn.activityInfo.packageName;
                    }
                    if (!rnLabel.equals(roLabel)) {
                        addGroup(list, start, i - 1, ro, roLabel);
                        start = i;
                        ro = rn;
                        roLabel = rnLabel;
                    }
                }
                // Flushes the last group, which the loop never closes because it only reacts to a
                // change of label.
                addGroup(list, start, listCount - 1, ro, roLabel);
                // With a single candidate there is nothing to choose, so it is saved as the
                // preferred handler for the intent's action and categories.
                if (listCount == 1) {
                    IntentFilter filter = new IntentFilter();

                    if (mIntent.getAction() != null) {
                        filter.addAction(mIntent.getAction());
                    }
                    Set<String> categories = mIntent.getCategories();
                    if (categories != null) {
                        for (String cat : categories) {
                            filter.addCategory(cat);
                        }
                    }
                    // The default category is always added, whatever categories the intent
                    // carries.
                    filter.addCategory(Intent.CATEGORY_DEFAULT);

                    ComponentName cn = new ComponentName(ro.activityInfo.packageName,
                            ro.activityInfo.name);

                    // listCount is 1 here, so the set holds exactly the one component that is also
                    // passed as the preferred activity.
                    ComponentName[] aset = new ComponentName[listCount ];
                    aset[0] = cn; // Home
                    home.packageManager.addPreferredActivity(filter, IntentFilter.MATCH_CATEGORY_EMPTY, aset,
                            cn);
                }
            }
        }
    }

    /**
     * Re-queries mHome.intent and sorts the result by label. If either prefix checked by
     * hasDocomoPackage or hasLgPackage is absent, the input comes back untouched. Otherwise the
     * input list is cleared and refilled in this order: the first match of each of three named
     * packages, then every remaining entry whose priority is exactly 0. Negative priorities are
     * therefore left out here, even though the constructor's filter kept them.
     */
    private List<ResolveInfo> buildDcmList(List<ResolveInfo> list) {
        List<ResolveInfo> docomoList = mHome.packageManager.queryIntentActivities(mHome.intent, PackageManager.MATCH_DEFAULT_ONLY | 
                                              PackageManager.GET_RESOLVED_FILTER);
        Collections.sort(docomoList, new ResolveInfo.DisplayNameComparator(mHome.packageManager));

        if (!hasDocomoPackage(docomoList) || !hasLgPackage(docomoList)) {
            return list;
        }

        // Clears the caller's list in place, so the returned list is the same object the caller
        // passed in.
        list.clear();

        // Add home : com.nttdocomo*
        for (int i = 0; i < docomoList.size(); i++) {
            ResolveInfo item = docomoList.get(i);
            if (item.activityInfo.packageName.startsWith("com.nttdocomo")) {
                list.add(item);
                // Removing the pinned entry before breaking keeps the final priority-0 loop from
                // adding it a second time.
                docomoList.remove(i);
                break;
            }
        }

        // Add home : com.lge.launcher3
        for (int i = 0; i < docomoList.size(); i++) {
            ResolveInfo item = docomoList.get(i);
            if (item.activityInfo.packageName.startsWith("com.lge.launcher3")) {
                list.add(item);
                docomoList.remove(i);
                break;
            }
        }

        // Add home : com.lge.launcher2(HOME4)
        for (int i = 0; i < docomoList.size(); i++) {
            ResolveInfo item = docomoList.get(i);
            if (item.activityInfo.packageName.equals("com.lge.launcher2")) {
                list.add(item);
                docomoList.remove(i);
                break;
            }
        }

        // Add remained average homes
        for (int i = 0; i < docomoList.size(); i++) {
            ResolveInfo item = docomoList.get(i);
            if (item.priority == 0) {
                list.add(item);
            }
        }

        return list;
    }

    /**
     * Handles entries start through end inclusive. For example, start 2 and end 2 gives a group of
     * 1, while start 0 and end 1 gives a group of 2.
     */
    private void addGroup(List<ResolveInfo> apps, int start, int end, ResolveInfo ro, CharSequence roLabel) {
        int groupSize = end - start + 1;
        if (groupSize == 1) {
            // A single entry is shown under its own label.
            mList.add(new ActivityItem(mHome, ro, roLabel));
        } else {
            // Group multiple activities under a single label
            // in the list.
            boolean duplicateLabels = false;
            CharSequence label = ro.activityInfo.applicationInfo.loadLabel(mHome.packageManager);
            Set<CharSequence> addedLabels = null;
            if (label == null) {
                duplicateLabels = true;
            } else {
                addedLabels = new HashSet<CharSequence>();
                addedLabels.add(label);
                for (int j = start + 1; j <= end; j++) {
                    ResolveInfo outerRj = apps.get(j);
                    CharSequence outerRjLabel = outerRj.activityInfo.applicationInfo
                            .loadLabel(mHome.packageManager);
                    if (outerRjLabel == null) {
                        duplicateLabels = true;
                        break;
                    } else if (addedLabels.contains(outerRjLabel)) {
                        duplicateLabels = true;
                        break;
                    } else {
                        addedLabels.add(outerRjLabel);
                    }
                }
                addedLabels.clear();
            }
            // Every entry in the range gets its own row, and each row carries the shared group
            // label roLabel rather than its own application label.
            for (int j = start; j <= end; j++) {
                ResolveInfo rj = apps.get(j);
                if (duplicateLabels) {
                    mList.add(new ActivityItem(mHome, rj, roLabel));
                } else {
                    mList.add(new ActivityItem(mHome, rj, roLabel));
                }
            }
        }
    }

    /**
     * Java runs field initializers before the constructor body, so this null does not overwrite
     * the assignment made in the constructor.
     */
    List<ResolveInfo> resolveList = null;

    /**
     * Works like buildDcmList but only requires an entry that hasLgPackage accepts. When one
     * exists, the input is cleared and refilled with up to three named packages in a fixed order,
     * then every remaining entry whose priority is exactly 0.
     */
    private List<ResolveInfo> buildDefaultList(List<ResolveInfo> list) {
        List<ResolveInfo> defaultList = mHome.packageManager.queryIntentActivities(mHome.intent, 
                                PackageManager.MATCH_DEFAULT_ONLY | PackageManager.GET_RESOLVED_FILTER);
        Collections.sort(defaultList, new ResolveInfo.DisplayNameComparator(mHome.packageManager));

        if (!hasLgPackage(defaultList)) {
            return list;
        }
        list.clear();

        // Add home : com.lge.launcher3
        for (int i = 0; i < defaultList.size(); i++) {
            ResolveInfo item = defaultList.get(i);
            if (item.activityInfo.packageName.startsWith("com.lge.launcher3")) {
                list.add(item);
                defaultList.remove(i);
                break;
            }
        }
        // Add home : com.lge.easyhome
        for (int i = 0; i < defaultList.size(); i++) {
            ResolveInfo item = defaultList.get(i);
            if (item.activityInfo.packageName.equals("com.lge.easyhome")) {
                list.add(item);
                defaultList.remove(i);
                break;
            }
        }
        // Add home : com.lge.launcher2(HOME4)
        for (int i = 0; i < defaultList.size(); i++) {
            ResolveInfo item = defaultList.get(i);
            if (item.activityInfo.packageName.equals("com.lge.launcher2")) {
                list.add(item);
                defaultList.remove(i);
                break;
            }
        }

        // Add remained average homes
        for (int i = 0; i < defaultList.size(); i++) {
            ResolveInfo item = defaultList.get(i);
            if (item.priority == 0) {
                list.add(item);
            }
        }
        return list;
    }




    /**
     * Returns false if the app manager package is not installed, if the provider cannot be found,
     * or if the query yields a null cursor. Otherwise it reads app_version_code from the first row
     * and returns true only when that value parses to at least 48000700.
     */
    private boolean isHome4Downloadable() {
	boolean ret = true;
        final String AppManager_package_name = "com.lge.appbox.client";
        if(!mHome.isPackageInstalled(AppManager_package_name)) {
            Log.i("HomeSelector", "App Manager does not exist.");
            return false;
        }

        String[] projection = AppManagerContract.appInfoProjection;
        String package_name = "com.lge.launcher2";
        String selection = "package_name = ?";
        String[] selectionArgs = { package_name };

        Cursor cursor = null;
        try {
            ContentResolver cr = mHome.getBaseContext().getContentResolver();
            cursor = cr.query(AppManagerContract.updateAppInfoUri, projection, selection, selectionArgs, null);
        } catch (SQLiteException e) {
            Log.i("HomeSelector", 
                  String.format("isHome4Downloadable() : SQLiteException(%s)", e.toString()));
        } catch (IllegalArgumentException e) {
            Log.e("HomeSelector", String.format("isHome4Downloadable() : Cannot find AppManager DB"));
            return false;
        }

        if (cursor == null) {
            Log.i("HomeSelector", "isHome4Downloadable() : The cursor is null");
            ret = false;
        } else {
            String app_version;
            int col_version_idx = cursor.getColumnIndex("app_version_code");
            // An empty cursor yields a null version, which makes the result false.
            if(cursor.moveToFirst()) {
                app_version = cursor.getString(col_version_idx);
            }else {
                app_version = null;
            }
            cursor.close();
            // The cursor is already closed, so Integer.parseInt runs on the copied string. A
            // non-numeric value throws NumberFormatException, and nothing in this method catches
            // it.
            ret = (app_version != null && Integer.parseInt(app_version) >= 48000700);

            if(ret) {
                Log.i("HomeSelector", "Home4 downloadable: version = " + app_version);
            }
        }
	return ret;
    }

    /**
     * Stops at the first package with the prefix; an empty list returns false.
     */
    private static boolean hasLgPackage(List<ResolveInfo> list) {
        boolean ret = false;
        for (int i = 0; i < list.size(); i++) {
            ResolveInfo item = list.get(i);
            if (item.activityInfo.packageName.startsWith("com.lge")) {
                ret = true;
                break;
            }
        }
        return ret;
    }

    /**
     * Stops at the first package with the prefix; an empty list returns false.
     */
    private static boolean hasDocomoPackage(List<ResolveInfo> list) {
        boolean ret = false;
        for (int i = 0; i < list.size(); i++) {
            ResolveInfo item = list.get(i);
            if (item.activityInfo.packageName.startsWith("com.nttdocomo")) {
                ret = true;
                break;
            }
        }
        return ret;
    }

    @Override
    public final int getCount() {
        return mList != null ? mList.size() : 0;
    }

    @Override
    public final Object getItem(int position) {
        // Returns the position itself rather than the row, so callers go through
        // resolveInfoForPosition or intentForPosition to reach the entry.
        return position;
    }

    @Override
    public final long getItemId(int position) {
        return position;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        View view;

        if (convertView == null) {
            view = mInflater.inflate(R.layout.home_list_item, parent, false);
        } else {
            view = convertView;
        }

        ActivityItem item = mList.get(position);
        CheckedTextView checkedText = (CheckedTextView) view.findViewById(R.id.checkedText);
        TextView text1 = (TextView) view.findViewById(R.id.text1);
        TextView text2 = (TextView) view.findViewById(R.id.text2);
        ImageView iconView = (ImageView) view.findViewById(R.id.icon);
        text1.setText(item.displayLabel);
        
        String description = mHome.getDescription(item.ri);
        // Launcher3-prefixed rows lose their description unless the easyhome package is installed.
        if (item.ri.activityInfo.packageName.startsWith("com.lge.launcher3") 
            && !mHome.isPackageInstalled("com.lge.easyhome")) {
            description = null;
        }

        if(description != null) {
            text2.setText(description);
            text2.setVisibility(View.VISIBLE);
        } else {
            text2.setVisibility(View.GONE);
        }

        iconView.setImageDrawable(item.ri.loadIcon(mHome.packageManager));
        
        // checkMark display
        if (item.ri instanceof Home4DownloadInfo) {
            checkedText.setCheckMarkDrawable(R.drawable.ic_download);
        } else {
            // Restores the theme's check mark, which a recycled download row has replaced.
            TypedValue checkMark = new TypedValue();
            mHome.getTheme().resolveAttribute(android.R.attr.listChoiceIndicatorSingle, checkMark, true);
            checkedText.setCheckMarkDrawable(checkMark.resourceId);
            // A row is checked when its package equals the package of whatever the system
            // currently resolves for mHome.intent with MATCH_DEFAULT_ONLY.
            ResolveInfo androidDefault = mHome.getPackageManager().resolveActivity(mHome.intent,
                    PackageManager.MATCH_DEFAULT_ONLY);
            if (item.ri.activityInfo.applicationInfo.packageName.equals(androidDefault.activityInfo.packageName) ) {
                checkedText.setChecked(true);
            } else {
                checkedText.setChecked(false);
            }
        }
        return view;
    }

    public final Intent intentForPosition(int position) {
        if (mList == null) {
            return null;
        }

        Intent intent = new Intent(mIntent);
        // FLAG_ACTIVITY_FORWARD_RESULT passes any result back to this activity's caller, and
        // FLAG_ACTIVITY_PREVIOUS_IS_TOP treats the launched activity as replacing this one.
        intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT | Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
        ActivityItem item = mList.get(position);
        ActivityInfo ai = item.ri.activityInfo;
        intent.setComponent(new ComponentName(ai.applicationInfo.packageName, ai.name));

        return intent;
    }

    public final ResolveInfo resolveInfoForPosition(int position) {
        if (mList == null) {
            return null;
        }

        // For the appended download row, this returns the Home4DownloadInfo instance.
        return (mList.get(position)).ri;
    }
}
