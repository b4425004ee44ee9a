/*
 * Keeps a weak handle on the most recently added activity plus a weak set of all added ones. This
 * lets getCurrentActivity return the latest activity without keeping any activity from being
 * collected.
 */
package com.lorronex.spiritgames.storage;

import android.app.Activity;

import java.lang.ref.WeakReference;
import java.util.WeakHashMap;

public final class ActivityTracker {

    private static WeakReference<Activity> activityRef;
    /**
     * Used as a weak set: the values are always null and only the keys matter.
     */
    private static WeakHashMap activityMap = new WeakHashMap();

    public static Activity getCurrentActivity() {
        Activity activity = null;
        // Returns null when no tracked activity is left, when the current one was removed, or when
        // it has been collected.
        if (activityMap != null && !activityMap.isEmpty()) {
            if (null != (activityRef)) {
                activity = activityRef.get();
            }
        }
        return activity;
    }

    public static void addActivity(final Activity activity) {
        activityRef = new WeakReference<Activity>(activity);
        activityMap.put(activity, null);
    }

    public static void removeActivity(final Activity activity) {
        activityMap.remove(activity);
        // The finished activity is no longer current; the next one to resume is.
        if (null != (activityRef) && activity == activityRef.get()) {
            activityRef = null;
        }
    }
}
