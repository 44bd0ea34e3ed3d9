/*
 * Shows the installed home apps in a list and turns the user's choice into the system's preferred
 * home activity. onCreate, and again onResume, fills mList from an ActivityListAdapter built on a
 * MAIN/HOME intent. ItemClickListener records the tapped row in selectedPosition and calls
 * applyPreferredActivity, which registers the preference, launches the chosen home and shows a
 * toast. Descriptions for list entries come from a string resource that each home package names in
 * its manifest meta-data. The activity is finished when device setup has not completed.
 */
package com.lge.homeselector;

import android.app.ActionBar;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.PatternMatcher;
import android.os.SystemProperties;
import android.provider.Settings;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class HomeSelector extends Activity implements View.OnClickListener {
    Context mContext;
    PackageManager packageManager;
    ActivityListAdapter adapter;
    ListView mList;
    Intent intent;
    /**
     * Index of the chosen row in the adapter; -1 means nothing has been picked yet, and in that
     * state applyPreferredActivity only clears existing preferences.
     */
    int selectedPosition;
    /**
     * Read once, when the class loads, from a system property.
     */
    protected static String targetOperator = SystemProperties
            .get("ro.build.target_operator");

    /**
     * Entries of type Home4DownloadInfo get a fixed string from this app's resources; every other
     * entry gets the text its own package advertises, which may be null.
     */
    String getDescription(ResolveInfo info) {
        return info instanceof Home4DownloadInfo
                ? getResources().getString(R.string.sp_launcher_description_NORMAL_for_UX4)
                : loadDescription(info.activityInfo.packageName);
    }

    /**
     * Reads the package's manifest meta-data and resolves the URI stored under the
     * descriptionString key; a missing package, missing meta-data or missing key all yield null.
     */
    final String loadDescription(String packageName) {
        String description = null;
        try {
            Bundle bundle = getPackageManager().getApplicationInfo(
                    packageName, PackageManager.GET_META_DATA).metaData;
            if (bundle != null) {
                Log.i("homeselector", "bundle = " + bundle);

                String descriptionStringUri = bundle
                        .getString("com.lge.homeselector.descriptionString");
                Log.i("homeselector", "descriptionStringUri = "
                        + descriptionStringUri);
                description = loadDescriptionFromUri(descriptionStringUri);
                Log.i("homeselector", "description = " + description);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return description;
    }

    // The URI has the form <scheme>://<package>/<resource type>/<resource name>.
    private String loadDescriptionFromUri(String uriString) {
        String description = null;
        if (uriString != null) {
            try {
                Uri uri = Uri.parse(uriString);
                String path = uri.getPath();
                String authority = uri.getHost();
                String[] pathArray = path.split("/");
                String resourceName = pathArray[1];
                String descriptionName = pathArray[2];
                Resources r = getPackageManager().getResourcesForApplication(
                        authority);
                // getIdentifier returns 0 when no such resource exists, and getString(0) then
                // throws Resources.NotFoundException, which the catch turns into a null
                // description.
                int id = r.getIdentifier(descriptionName, resourceName,
                        authority);
                description = r.getString(id);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return description;
    }

    /**
     * Uses packageManager, which onCreate assigns, so this must not run before onCreate; any
     * package the PackageManager knows counts as installed.
     */
    final boolean isPackageInstalled(String pkgName) {
        boolean isExist = true;
        try {
            packageManager.getPackageInfo(pkgName, PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
            Log.d("HomeSelector", "Package " + pkgName + " does not exist.");
            isExist = false;
        }
        return isExist;
    }

    public final void applyPreferredActivity() {
        // With no row chosen, every listed home package loses its preferred activities and no new
        // preference is added, so none of them stays the default home.
        if (selectedPosition < 0) {

            final int intentSize = adapter.resolveList.size();

            int i;
            ComponentName[] set = new ComponentName[intentSize];

            int defaultEntry = 0;
            for (i = 0; i < intentSize; i++) {
                ResolveInfo ri = adapter.resolveList.get(i);
                ActivityInfo ai = ri.activityInfo;
                set[i] = new ComponentName(ai.packageName, ai.name);
                defaultEntry = (ri.match > defaultEntry) ? ri.match
                        : defaultEntry;

                packageManager.clearPackagePreferredActivities(set[i]
                        .getPackageName());
            }

        } else {
            // The adapter's intent and ResolveInfo for the row supply the filter that the new
            // preference will match.
            ResolveInfo ri = adapter.resolveInfoForPosition(selectedPosition);
            if (ri != null) {
                Intent intent = adapter.intentForPosition(selectedPosition);
                if (intent != null) {

                    IntentFilter selectedFilter = new IntentFilter();

                    if (intent.getAction() != null) {
                        selectedFilter.addAction(intent.getAction());
                    }
                    Set<String> categories = intent.getCategories();
                    if (categories != null) {
                        for (String category : categories) {
                            selectedFilter.addCategory(category);
                        }
                    }
                    // Implicit activity starts carry CATEGORY_DEFAULT, so the filter must list it
                    // to match them.
                    selectedFilter.addCategory(Intent.CATEGORY_DEFAULT);

                    // The category bits of match tell which part of the filter matched; a type
                    // match needs only the MIME type, while other matches copy the data scheme,
                    // authority and path instead.
                    final int cat = ri.match & IntentFilter.MATCH_CATEGORY_MASK;
                    final Uri data = intent.getData();

                    if (cat == IntentFilter.MATCH_CATEGORY_TYPE) {
                        final String mimeType = intent.resolveType(mContext);
                        if (mimeType != null) {
                            try {
                                selectedFilter.addDataType(mimeType);
                            } catch (IntentFilter.MalformedMimeTypeException e) {
                                Log.w("HomeSelector", "ResolverActivity - " + e);
                                // A null filter skips registering the preference below, but the
                                // chosen activity is still launched and the toast still shown.
                                selectedFilter = null;
                            }
                        }
                    } else if (data != null && data.getScheme() != null) {

                        final IntentFilter filter = ri.filter;

                        selectedFilter.addDataScheme(data.getScheme());

                        // Copy the first authority and path of the resolved filter that match the data.
                        final Iterator<IntentFilter.AuthorityEntry> aIt = filter
                                .authoritiesIterator();
                        if (aIt != null) {
                            while (aIt.hasNext()) {
                                final IntentFilter.AuthorityEntry entry = aIt.next();
                                // entry.match returns a negative value when the data's host or
                                // port does not fit, so only the first fitting authority is
                                // copied; a negative port is passed as null, meaning any port.
                                if (entry.match(data) >= 0) {
                                    final int port = entry.getPort();
                                    selectedFilter.addDataAuthority(
                                            entry.getHost(),
                                            port >= 0 ? Integer.toString(port)
                                                    : null);
                                    break;
                                }
                            }
                        }
                        final Iterator<PatternMatcher> pIt = filter
                                .pathsIterator();
                        if (pIt != null) {
                            final String path = data.getPath();
                            // A data URI with no path copies no path pattern.
                            while (path != null && pIt.hasNext()) {
                                final PatternMatcher p = pIt.next();
                                if (p.match(path)) {
                                    selectedFilter.addDataPath(p.getPath(),
                                            p.getType());
                                    break;
                                }
                            }
                        }
                    }

                    if (selectedFilter != null) {

                        // Clears every listed package and passes all listed components as the set,
                        // so the new preference chooses among exactly the homes the list shows;
                        // defaultEntry is the highest match, as in ChangeDefaultHome.onReceive.
                        final int intentSize = adapter.resolveList.size();

                        int i;
                        ComponentName[] set = new ComponentName[intentSize];

                        int defaultEntry = 0;
                        for (i = 0; i < intentSize; i++) {
                            ResolveInfo ai = adapter.resolveList.get(i);
                            set[i] = new ComponentName(
                                    ai.activityInfo.packageName,
                                    ai.activityInfo.name);
                            defaultEntry = (ai.match > defaultEntry) ? ai.match
                                    : defaultEntry;

                            packageManager
                                    .clearPackagePreferredActivities(set[i]
                                            .getPackageName());

                        }
                        packageManager.addPreferredActivity(selectedFilter,
                                defaultEntry, set, intent.getComponent());
                    }
                    if (intent != null) {
                        // NEW_TASK puts the chosen home in its own task rather than in this
                        // selector's task.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }
                    // The toast label is read from adapter.mList at the same position as
                    // resolveList, so the two lists have to stay in the same order.
                    ActivityItem item = adapter.mList
                            .get(selectedPosition);
                    if (item != null) {
                        String label = (String) item.displayLabel;
                        Toast.makeText(
                                mContext,
                                getString(R.string.sp_set_home_NORMAL, label),
                                Toast.LENGTH_SHORT).show();
                    }

                }
            }

        }

    }

    @Override
    public void onClick(View view) {
        // Clicks on any view that uses this activity as its listener close the selector.
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both settings must be 1, meaning the device is provisioned and the current user has
        // finished setup; otherwise finish() is called.
        int deviceProvisioned = Settings.Global.getInt(this.getContentResolver(),
                Settings.Global.DEVICE_PROVISIONED, 0);
        int userSetup = Settings.Secure.getInt(this.getContentResolver(),
                Settings.Secure.USER_SETUP_COMPLETE, 0);
        Log.i("HomeSelector_onCreate", "device_provisioned= "
                + deviceProvisioned + "user_setup_complete= " + userSetup);
        if (deviceProvisioned != 1 || userSetup != 1) {
            Log.i("HomeSelector_onCreate", "values of " 
                    + "device_provisioned and user_setup_complete are not true");
            finish();
        }

        ActionBar actionBar = getActionBar();
        actionBar.show();
        if (null != actionBar) {
            actionBar.setDisplayOptions(ActionBar.DISPLAY_USE_LOGO
                    | ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);
        }
        // No row counts as selected until ItemClickListener sets selectedPosition.
        selectedPosition = -1;
        mContext = HomeSelector.this;
        packageManager = getPackageManager();
        setContentView(R.layout.main);
        mList = (ListView) findViewById(R.id.homelist);
        intent = new Intent();
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        // The same intent object is reused in onResume to rebuild the adapter.
        adapter = new ActivityListAdapter(this, this, intent);
        mList.setAdapter(adapter);
        mList.setItemsCanFocus(false);
        android.view.ViewGroup.LayoutParams params = mList.getLayoutParams();
        mList.setLayoutParams(params);
        mList.setOnItemClickListener(new ItemClickListener(this));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        PackageManager pm = getPackageManager();
        Intent searchAppIntent = ActivityItem.getSearchIntent();
        List resultList = pm.queryIntentActivities(searchAppIntent,0);
        // The search item appears only when some activity handles the search intent and
        // ActivityItem.isSearchAllowed agrees; the second check is skipped when no such activity
        // is found.
        boolean flagSearch = (resultList.size() != 0) ? true : false;
                
        boolean flagRestrict = false;
        if (flagSearch) {
            flagRestrict = ActivityItem.isSearchAllowed(getApplicationContext());
        }
        if ((flagSearch) && (flagRestrict)) {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.settings_search, menu);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dropping the adapter and list references lets them be collected after the activity is
        // destroyed.
        if (adapter != null) {
            adapter = null;
        }
        if (mList != null) {
            mList = null;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case android.R.id.home:
            onBackPressed();
            finish();
        default:
            return super.onOptionsItemSelected(item);
        case R.id.settings_search:
            try {
                // A missing search activity only logs the exception; the item is still reported as
                // handled.
                startActivity(ActivityItem.getSearchIntent());
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
            return true;
        }
    }

    @Override
    protected void onResume() {
        // A new adapter is built on every resume and replaces the one onCreate set;
        // ItemClickListener reads selector.adapter on each tap, so it always sees the current
        // instance, while selectedPosition keeps its old value.
        adapter = new ActivityListAdapter(this, this, intent);
        mList.setAdapter(adapter);
        super.onResume();
    }
}
