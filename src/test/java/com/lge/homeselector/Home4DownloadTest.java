/*
 * Checks the Home4 download row: it appears when App Manager is installed, its provider lists
 * com.lge.launcher2 at version 48000700 and Home4 itself is not installed, and it goes away when
 * any of these fails. Tapping it opens App Manager with the download extras and finishes the
 * chooser, and the row's ResolveInfo survives parceling.
 */
package com.lge.homeselector;

import static com.lge.homeselector.Start.app;
import static com.lge.homeselector.Start.installHome;
import static com.lge.homeselector.Start.openChooser;
import static com.lge.homeselector.Start.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Parcel;
import android.widget.CheckedTextView;
import android.widget.ListView;

import com.lge.appbox.client.UpdateAppInfoProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;


@RunWith(RobolectricTestRunner.class)
public class Home4DownloadTest {

    @Before
    public void setUp() throws Exception {
        Start.provision();
        // One real home so the chooser has a list; LG Home sits in row 0, which leaves the
        // download row at 1.
        installHome("com.lge.launcher3", "LG Home");
    }

    private boolean offersHome4() throws Exception {
        ActivityListAdapter adapter = ((HomeSelector) openChooser().get()).adapter;
        // The download row, when present, is expected last in the adapter.
        return adapter.resolveInfoForPosition(adapter.getCount() - 1) instanceof Home4DownloadInfo;
    }

    @Test
    public void offersHome4AndTapOpensAppManager() throws Exception {
        Start.installAppManager();
        Start.offerHome4(48000700);
        Activity chooser = openChooser().get();
        ListView list = (ListView) chooser.findViewById(R.id.homelist);

        assertEquals("[ ] " + app().getString(R.string.home4_download_label) + ": "
                + app().getString(R.string.sp_launcher_description_NORMAL_for_UX4),
                rows(chooser).get(1));
        // The download row shows the download icon as its check mark instead of a check box.
        CheckedTextView check = (CheckedTextView) list.getAdapter().getView(1, null, list)
                .findViewById(R.id.checkedText);
        assertEquals(R.drawable.ic_download,
                shadowOf(check.getCheckMarkDrawable()).getCreatedFromResId());

        shadowOf(list).performItemClick(1);

        Intent started = shadowOf(app()).getNextStartedActivity();
        assertEquals("com.lge.appbox.client", started.getComponent().getPackageName());
        assertEquals("vpl", started.getStringExtra("type"));
        assertEquals("com.lge.launcher2", started.getStringExtra("packagename"));
        assertTrue(chooser.isFinishing());
    }

    @Test
    public void noDownloadRowUnlessAppManagerOffersHome4NotInstalled() throws Exception {
        Start.offerHome4(48000700);
        assertFalse("App Manager not installed", offersHome4());

        Start.installAppManager();
        // 48000699 sits one below the accepted version, so the row must stay away.
        Start.offerHome4(48000699);
        assertFalse("version too old", offersHome4());

        // Building the provider anew starts an empty table, so nothing names Home4.
        Robolectric.buildContentProvider(UpdateAppInfoProvider.class)
                .create("com.lge.appbox.contentprovider");
        assertFalse("no row for Home4", offersHome4());

        // With the authority mapped to no provider, the query has nothing to answer it.
        ShadowContentResolver.registerProviderInternal("com.lge.appbox.contentprovider", null);
        assertFalse("no provider", offersHome4());

        // Every other condition holds again, so only the installed Home4 keeps the row out.
        Start.offerHome4(48000700);
        installHome("com.lge.launcher2", "Home 4");
        assertFalse("Home4 installed", offersHome4());
    }

    @Test
    public void parcelsBackThroughItsCreator() {
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(new Home4DownloadInfo(), 0);
        parcel.setDataPosition(0);

        // Reading goes through the class's CREATOR, which must rebuild a Home4DownloadInfo for the
        // checks below.
        ResolveInfo back = parcel.readParcelable(getClass().getClassLoader());

        assertTrue(back instanceof Home4DownloadInfo);
        assertEquals("com.lge.launcher2", back.activityInfo.packageName);
        assertEquals(app().getString(R.string.home4_download_label),
                back.loadLabel(app().getPackageManager()));
    }
}
