/*
 * Drives the chooser as the user sees it through Start's helpers: which installed homes are listed
 * and in what order, which one is checked, when descriptions show, what a tap does with and
 * without touch control, when the chooser finishes at once, and when the options menu offers
 * settings search. Each test installs homes into Robolectric's package manager and opens the
 * chooser through the manifest's HOME_SETTINGS intent.
 */
package com.lge.homeselector;

import static com.lge.homeselector.Start.app;
import static com.lge.homeselector.Start.installHome;
import static com.lge.homeselector.Start.openChooser;
import static com.lge.homeselector.Start.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.UserManager;
import android.provider.Settings;
import android.view.Menu;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HomeSelectorTest {
    private static final Intent HOME =
            new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);

    private final PackageManager pm = app().getPackageManager();

    @Before
    public void setUp() {
        Start.provision();
    }

    @After
    public void tearDown() {
        // targetOperator is static, so a test that sets it would change the order for every later
        // test without this reset.
        HomeSelector.targetOperator = "";
    }

    /* Points the home's description meta-data at one of this app's strings. */
    private void describe(ActivityInfo home, String stringName) {
        // The description is read from the home's application meta-data as an android.resource URI
        // naming a string in this app, so tests can compare it with getString.
        Bundle meta = new Bundle();
        meta.putString("com.lge.homeselector.descriptionString",
                "android.resource://com.lge.homeselector/string/" + stringName);
        shadowOf(pm).getInternalMutablePackageInfo(home.packageName).applicationInfo.metaData =
                meta;
    }

    private String preferredHome() {
        // With MATCH_DEFAULT_ONLY the answer is the preferred home once one is set, which is how
        // tests read the current default.
        return pm.resolveActivity(HOME, PackageManager.MATCH_DEFAULT_ONLY).activityInfo.packageName;
    }

    private ListView list(Activity chooser) {
        return (ListView) chooser.findViewById(R.id.homelist);
    }

    @Test
    public void listsHomesLgFirstWithDescriptionAndDefaultChecked() throws Exception {
        installHome("com.example.zeta", "Zeta");
        installHome("com.lge.launcher2", "Home 4");
        describe(installHome("com.lge.launcher3", "LG Home"), "touch_control_guide_text");
        ActivityInfo alpha = installHome("com.example.alpha", "Alpha");
        installHome("com.lge.easyhome", "Easy Home");
        IntentFilter priority = Start.filter(Intent.ACTION_MAIN, Intent.CATEGORY_HOME,
                Intent.CATEGORY_DEFAULT);
        priority.setPriority(1);
        Start.install("com.example.fallback", "Fallback", priority);
        pm.addPreferredActivity(Start.filter(Intent.ACTION_MAIN, Intent.CATEGORY_HOME,
                Intent.CATEGORY_DEFAULT), IntentFilter.MATCH_CATEGORY_EMPTY, null,
                new ComponentName(alpha.packageName, alpha.name));

        Activity chooser = openChooser().get();

        assertEquals(Arrays.asList(
                "[ ] LG Home: " + app().getString(R.string.touch_control_guide_text),
                "[ ] Easy Home", "[ ] Home 4", "[x] Alpha", "[ ] Zeta"), rows(chooser));
        for (int i = 0; i < 5; i++) {
            assertNotNull(((ImageView) list(chooser).getAdapter().getView(i, null, list(chooser))
                    .findViewById(R.id.icon)).getDrawable());
        }
    }

    @Test
    public void docomoOrderForDcm() throws Exception {
        HomeSelector.targetOperator = "DCM";
        installHome("com.example.alpha", "Alpha");
        installHome("com.lge.launcher2", "Home 4");
        installHome("com.nttdocomo.home", "Docomo");
        installHome("com.lge.easyhome", "Easy Home");
        installHome("com.lge.launcher3", "LG Home");

        assertEquals(Arrays.asList("[ ] Docomo", "[ ] LG Home", "[ ] Home 4", "[x] Alpha",
                "[ ] Easy Home"), rows(openChooser().get()));
    }

    @Test
    public void resumeListsHomesAnewAndLauncher3DescriptionNeedsEasyHome() throws Exception {
        installHome("com.example.alpha", "Alpha");
        describe(installHome("com.lge.launcher3", "LG Home"), "app_name");
        ActivityController<? extends Activity> controller = openChooser();
        assertEquals(Arrays.asList("[ ] LG Home", "[x] Alpha"), rows(controller.get()));

        installHome("com.lge.easyhome", "Easy Home");
        controller.pause().resume();

        assertEquals(Arrays.asList("[ ] LG Home: " + app().getString(R.string.app_name),
                "[ ] Easy Home", "[x] Alpha"), rows(controller.get()));
    }

    @Test
    public void singleHomeBecomesPreferred() throws Exception {
        ActivityInfo only = installHome("com.example.only", "Only");
        openChooser();

        List<IntentFilter> filters = new ArrayList<>();
        List<ComponentName> activities = new ArrayList<>();
        pm.getPreferredActivities(filters, activities, null);
        assertEquals(Collections.singleton(new ComponentName(only.packageName, only.name)),
                new HashSet<>(activities));
        assertTrue(filters.get(0).hasCategory(Intent.CATEGORY_HOME));
    }

    @Test
    public void finishesWhenNotProvisioned() throws Exception {
        Settings.Secure.putInt(app().getContentResolver(), Settings.Secure.USER_SETUP_COMPLETE, 0);
        installHome("com.example.alpha", "Alpha");

        assertTrue(openChooser().get().isFinishing());
    }

    @Test
    public void tapSetsStartsAndToastsTheHome() throws Exception {
        installHome("com.example.alpha", "Alpha");
        installHome("com.example.beta", "Beta");
        Activity chooser = openChooser().get();
        assertEquals("com.example.alpha", preferredHome());

        shadowOf(list(chooser)).performItemClick(1);

        assertEquals("com.example.beta", preferredHome());
        assertEquals(new ComponentName("com.example.beta", "com.example.beta.Main"),
                shadowOf(app()).getNextStartedActivity().getComponent());
        assertEquals(app().getString(R.string.sp_set_home_NORMAL, "Beta"),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void tapWithTouchControlOnlyToasts() throws Exception {
        Settings.Secure.putInt(app().getContentResolver(),
                "accessibility_touch_control_areas_service_enable", 1);
        installHome("com.example.alpha", "Alpha");
        installHome("com.example.beta", "Beta");
        Activity chooser = openChooser().get();

        shadowOf(list(chooser)).performItemClick(1);

        assertEquals("com.example.alpha", preferredHome());
        assertNull(shadowOf(app()).getNextStartedActivity());
        assertEquals(app().getString(R.string.touch_control_guide_text),
                ShadowToast.getTextOfLatestToast());
    }

    private Menu optionsMenu(Activity chooser) {
        // A fresh menu on each call, so the item's presence reflects the package and user state at
        // that moment.
        Menu menu = new RoboMenu(chooser);
        chooser.onCreateOptionsMenu(menu);
        return menu;
    }

    @Test
    public void searchMenuNeedsSearchAndSystemUserAndUpFinishes() throws Exception {
        installHome("com.example.alpha", "Alpha");
        Activity chooser = openChooser().get();
        assertNull(optionsMenu(chooser).findItem(R.id.settings_search));

        Start.install("com.example.search", "Search",
                Start.filter(ActivityItem.getSearchIntent().getAction()));
        assertNotNull(optionsMenu(chooser).findItem(R.id.settings_search));
        shadowOf(chooser).clickMenuItem(R.id.settings_search);
        assertEquals(ActivityItem.getSearchIntent().getAction(),
                shadowOf(app()).getNextStartedActivity().getAction());

        shadowOf((UserManager) app().getSystemService(UserManager.class)).setIsSystemUser(false);
        assertNull(optionsMenu(chooser).findItem(R.id.settings_search));

        shadowOf(chooser).clickMenuItem(android.R.id.home);
        assertTrue(chooser.isFinishing());
    }
}
