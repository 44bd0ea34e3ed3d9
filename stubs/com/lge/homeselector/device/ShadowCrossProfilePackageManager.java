/*
 * Records each added cross-profile filter under its source user in a public map the tests read;
 * clearing drops that user's whole list.
 */
package com.lge.homeselector.device;

import android.app.ApplicationPackageManager;
import android.content.IntentFilter;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the device's cross-profile intent filter store, which Robolectric's package
 * manager drops: per source user, the filters added with their target user and flags.
 */
@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
public class ShadowCrossProfilePackageManager extends ShadowApplicationPackageManager {
    public record CrossProfileFilter(IntentFilter filter, int targetUserId, int flags) {}

    public final Map<Integer, List<CrossProfileFilter>> crossProfileFilters = new HashMap<>();

    @Implementation
    protected void addCrossProfileIntentFilter(IntentFilter filter, int sourceUserId,
            int targetUserId, int flags) {
        crossProfileFilters.computeIfAbsent(sourceUserId, user -> new ArrayList<>())
                .add(new CrossProfileFilter(filter, targetUserId, flags));
    }

    @Implementation
    protected void clearCrossProfileIntentFilters(int sourceUserId) {
        crossProfileFilters.remove(sourceUserId);
    }
}
