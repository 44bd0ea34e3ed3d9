/*
 * Handles taps on HomeSelector's home list, reading and writing that activity's fields directly.
 * While the touch-control accessibility setting for the current user is 1, a tap is ignored and a
 * guide toast is shown. A Home4DownloadInfo row opens another app's launch intent with extras and
 * closes the selector. Any other row is checked, the other visible rows are unchecked, and the
 * selector's preference is applied.
 */
package com.lge.homeselector;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.UserHandle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckedTextView;
import android.widget.Toast;

final class ItemClickListener implements AdapterView.OnItemClickListener {
    private HomeSelector selector;

    ItemClickListener(HomeSelector home) {
        selector = home;
    }

    @Override
    public final void onItemClick(AdapterView parent, View v, int position,
            long id) {
        int touchControlEnableValue = Settings.Secure.getIntForUser(selector.mContext
                .getContentResolver(), "accessibility_touch_control_areas_service_enable", 0, UserHandle.USER_CURRENT);
        Log.i("homeselector", "touchControlEnableValue = "
                + touchControlEnableValue);
        if (1 == touchControlEnableValue) {
            Toast.makeText(selector.mContext, selector.mContext
                    .getString(R.string.touch_control_guide_text),
                    Toast.LENGTH_SHORT).show();
            return;
        }
        ResolveInfo ri = selector.adapter.resolveInfoForPosition(position);
        if (ri instanceof Home4DownloadInfo) {

            Intent intent = selector.getPackageManager()
                    .getLaunchIntentForPackage("com.lge.appbox.client");

            // When that app has no launch intent, the tap does nothing and the selector stays
            // open.
            if (intent != null) {
                intent.putExtra("type", "vpl");
                intent.putExtra("packagename", "com.lge.launcher2");
                selector.startActivity(intent);
                selector.finish();
            }
            return;
        }

        if (v != null) {
            CheckedTextView checkedText = (CheckedTextView) v
                    .findViewById(R.id.checkedText);
            checkedText.setChecked(true);
            checkedText.setFocusable(false);
            checkedText.setClickable(false);
            selector.selectedPosition = position;
            // getChildAt indexes only the views currently laid out, so indices past them return
            // null and are skipped; rows scrolled off screen are not touched here.
            for (int i = 0; i < selector.mList.getCount(); i++) {
                if (selector.mList.getChildAt(i) != null
                        && selector.mList.getChildAt(i) != v) {
                    CheckedTextView otherCheckedText = (CheckedTextView) selector.mList
                            .getChildAt(i).findViewById(R.id.checkedText);
                    otherCheckedText.setChecked(false);
                }
            }

            // selectedPosition must be set before this call, because applyPreferredActivity reads
            // it.
            selector.applyPreferredActivity();
        }
    }
}
