/*
 * Holds one chooser row, a ResolveInfo with its shown label, and supplies the settings-search
 * intent plus the system-user check that together decide whether the options menu offers search,
 * as HomeSelectorTest exercises.
 */
package com.lge.homeselector;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.UserManager;

/**
 * One row of the home list: the resolved home and the label it is shown under.
 */
final class ActivityItem {
    final ResolveInfo ri;
    final CharSequence displayLabel;

    ActivityItem(HomeSelector home, ResolveInfo info, CharSequence label) {
        ri = info;
        displayLabel = label;
    }

    /* The device's settings search. */
    static Intent getSearchIntent() {
        // Tests install an activity answering this action to make the search item appear.
        return new Intent("com.android.settings.action.SETTINGS_SEARCH");
    }

    /* Settings search is offered to the system user only. */
    static boolean isSearchAllowed(Context context) {
        UserManager um = (UserManager) context.getSystemService(Context.USER_SERVICE);
        return um.isSystemUser();
    }
}
