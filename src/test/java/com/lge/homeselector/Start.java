/*
 * Sets up a simulated device for the chooser tests: marks it provisioned, installs homes and App
 * Manager into Robolectric's package manager, fills App Manager's provider, opens the chooser and
 * reads its rows back as text. The other test classes import these helpers statically; run reads
 * system properties, installs the homes named there, prints the rows and can tap one.
 */
package com.lge.homeselector;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.provider.Settings;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.TextView;

import com.lge.appbox.client.UpdateAppInfoProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/**
 * The device's part of a run of the app, with Robolectric as the device; the test suite leaves it
 * out. mvn -q test -Dtest=Start -Dhomes=com.lge.launcher3=Home,com.example.home=Other [-Dpick=1]
 * [-Dappbox=48000700]
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static void provision() {
        // Both flags at 1; the chooser finishes at once when USER_SETUP_COMPLETE is 0, as
        // HomeSelectorTest checks.
        Settings.Global.putInt(app().getContentResolver(), Settings.Global.DEVICE_PROVISIONED, 1);
        Settings.Secure.putInt(app().getContentResolver(), Settings.Secure.USER_SETUP_COMPLETE, 1);
    }

    static IntentFilter filter(String action, String... categories) {
        IntentFilter filter = new IntentFilter(action);
        for (String category : categories) {
            filter.addCategory(category);
        }
        return filter;
    }

    /* Installs an activity, in a package of its own, that answers the filter. */
    static ActivityInfo install(String pkg, String label, IntentFilter filter) throws Exception {
        ShadowPackageManager pm = shadowOf(app().getPackageManager());
        // The class is always pkg + ".Main", which tests rely on when they compare started
        // components.
        ComponentName component = new ComponentName(pkg, pkg + ".Main");
        // Installing a second filter for the same package reuses the activity already there.
        ActivityInfo info = pm.addActivityIfNotPresent(component);
        info.nonLocalizedLabel = label;
        pm.addIntentFilterForActivity(component, filter);
        return info;
    }

    static ActivityInfo installHome(String pkg, String label) throws Exception {
        return install(pkg, label,
                filter(Intent.ACTION_MAIN, Intent.CATEGORY_HOME, Intent.CATEGORY_DEFAULT));
    }

    static void installAppManager() throws Exception {
        // App Manager only needs to be installed, here as a launcher app; its presence is one
        // condition for the download row.
        install("com.lge.appbox.client", "App Manager",
                filter(Intent.ACTION_MAIN, Intent.CATEGORY_LAUNCHER));
    }

    /* App Manager's provider, anew, holding com.lge.launcher2 at the given version. */
    static void offerHome4(int version) {
        // Creating the provider again replaces the earlier one, and with it every row, so each
        // call leaves exactly this one row.
        Robolectric.buildContentProvider(UpdateAppInfoProvider.class)
                .create("com.lge.appbox.contentprovider");
        ContentValues row = new ContentValues();
        row.put("package_name", "com.lge.launcher2");
        row.put("app_version_code", version);
        // Inserted through the content resolver, so the row reaches whichever provider holds that
        // authority.
        app().getContentResolver().insert(AppManagerContract.updateAppInfoUri, row);
    }

    /* Each row as the user sees it: check state, label and the description where it shows. */
    static List<String> rows(Activity chooser) {
        // A row reads like "[x] Alpha" when checked, or "[ ] LG Home: text" when its description
        // is visible.
        ListView list = (ListView) chooser.findViewById(R.id.homelist);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // A null convertView makes the adapter build each row afresh.
            View row = list.getAdapter().getView(i, null, list);
            TextView description = (TextView) row.findViewById(R.id.text2);
            rows.add((((CheckedTextView) row.findViewById(R.id.checkedText)).isChecked()
                    ? "[x] " : "[ ] ") + ((TextView) row.findViewById(R.id.text1)).getText()
                    + (description.getVisibility() == View.VISIBLE
                            ? ": " + description.getText() : ""));
        }
        return rows;
    }

    /* Opens the chooser as the device's Settings does, through the manifest's intent. */
    static ActivityController<? extends Activity> openChooser() throws Exception {
        // Resolving the action instead of naming HomeSelector checks that the manifest routes
        // HOME_SETTINGS to the chooser; setup then runs the activity through create, start and
        // resume.
        Intent intent = new Intent("android.settings.HOME_SETTINGS");
        ActivityInfo info = app().getPackageManager().resolveActivity(intent, 0).activityInfo;
        intent.setClassName(info.packageName, info.name);
        return Robolectric.buildActivity(
                Class.forName(info.name).asSubclass(Activity.class), intent).setup();
    }

    @Test
    public void run() throws Exception {
        provision();
        // For -Dhomes=com.lge.launcher3=Home,com.example.home=Other this installs two homes
        // labelled Home and Other; an entry without = is labelled with its package, and an unset
        // property gives one empty entry that is skipped.
        for (String home : System.getProperty("homes", "").split(",")) {
            if (!home.isEmpty()) {
                // A limit of 2 keeps any further = inside the label.
                String[] pair = home.split("=", 2);
                installHome(pair[0], pair.length > 1 ? pair[1] : pair[0]);
            }
        }
        if (System.getProperty("appbox") != null) {
            installAppManager();
            offerHome4(Integer.parseInt(System.getProperty("appbox")));
        }
        Activity chooser = openChooser().get();
        // A chooser that finished during setup has no rows to print.
        if (chooser.isFinishing()) {
            System.out.println("The chooser finished at once.");
            return;
        }
        List<String> rows = rows(chooser);
        for (int i = 0; i < rows.size(); i++) {
            System.out.println(i + " " + rows.get(i));
        }
        ListView list = (ListView) chooser.findViewById(R.id.homelist);
        if (System.getProperty("pick") != null) {
            // pick is a row index as printed above; the latest toast and the started intent show
            // what the tap did.
            shadowOf(list).performItemClick(Integer.parseInt(System.getProperty("pick")));
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
            Intent started = shadowOf(app()).getNextStartedActivity();
            System.out.println("started: " + (started == null ? "nothing" : started));
        }
    }
}
