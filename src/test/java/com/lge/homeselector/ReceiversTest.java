/*
 * Checks the app's broadcast handling: the change-default-home broadcast sets and starts the named
 * home, and boot in a managed profile forwards the home-settings intent to user 0 and disables the
 * chooser. The cross-profile shadow is installed so that filters added by the app can be read
 * back.
 */
package com.lge.homeselector;

import static com.lge.homeselector.Start.app;
import static com.lge.homeselector.Start.installHome;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.UserInfo;
import android.os.Looper;
import android.os.UserManager;

import com.lge.homeselector.device.ShadowCrossProfilePackageManager;
import com.lge.homeselector.device.ShadowCrossProfilePackageManager.CrossProfileFilter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowCrossProfilePackageManager.class)
public class ReceiversTest {
    private static final String CHANGE = "com.lge.homeselector.CHANGE_DEFAULT_HOME";

    private final PackageManager pm = app().getPackageManager();
    /**
     * The chooser's own component, whose enabled state boot in a profile turns off.
     */
    private final ComponentName selector = new ComponentName(app(), HomeSelector.class);

    /**
     * Broadcasts are delivered through the main looper, so idling it runs the receiver before the
     * assertions.
     */
    private void send(Intent intent) {
        app().sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Only the components are kept; the filters list is a throwaway.
     */
    private List<ComponentName> preferred() {
        List<ComponentName> activities = new ArrayList<>();
        pm.getPreferredActivities(new ArrayList<IntentFilter>(), activities, null);
        return activities;
    }

    @Test
    public void broadcastMakesTheNamedHomeDefaultAndStartsIt() throws Exception {
        installHome("com.example.alpha", "Alpha");
        installHome("com.example.beta", "Beta");

        send(new Intent(CHANGE).putExtra("packageName", "com.example.beta"));

        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        assertEquals("com.example.beta", pm.resolveActivity(home,
                PackageManager.MATCH_DEFAULT_ONLY).activityInfo.packageName);
        assertEquals(new ComponentName("com.example.beta", "com.example.beta.Main"),
                shadowOf(app()).getNextStartedActivity().getComponent());
    }

    @Test
    public void broadcastWithoutAHomePackageChangesNothing() throws Exception {
        installHome("com.example.alpha", "Alpha");

        send(new Intent(CHANGE));
        send(new Intent(CHANGE).putExtra("other", "com.example.alpha"));
        send(new Intent(CHANGE).putExtra("packageName", app().getPackageName()));

        assertTrue(preferred().isEmpty());
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    private Map<Integer, List<CrossProfileFilter>> crossProfileFilters() {
        // Reads the map the shadow fills, keyed by source user.
        return ((ShadowCrossProfilePackageManager) Shadow.extract(pm)).crossProfileFilters;
    }

    @Test
    public void bootInManagedProfileForwardsHomeSettingsAndDisablesChooser() {
        UserManager um = app().getSystemService(UserManager.class);
        shadowOf(um).addUser(10, "work", UserInfo.FLAG_MANAGED_PROFILE | UserInfo.FLAG_PROFILE);
        shadowOf(um).switchUser(10);
        // A stale filter placed first; the count of one below shows that boot handling clears user
        // 10's filters before adding its own.
        pm.addCrossProfileIntentFilter(new IntentFilter("stale"), 10, 0, 0);

        send(new Intent(Intent.ACTION_BOOT_COMPLETED));

        List<CrossProfileFilter> forwarded = crossProfileFilters().get(10);
        assertEquals(1, forwarded.size());
        assertTrue(forwarded.get(0).filter().hasAction("android.settings.HOME_SETTINGS"));
        assertEquals(0, forwarded.get(0).targetUserId());
        assertEquals(2, forwarded.get(0).flags());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                pm.getComponentEnabledSetting(selector));
    }

    @Test
    public void bootInSystemUserChangesNothing() {
        send(new Intent(Intent.ACTION_BOOT_COMPLETED));

        assertTrue(crossProfileFilters().isEmpty());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT,
                pm.getComponentEnabledSetting(selector));
    }
}
