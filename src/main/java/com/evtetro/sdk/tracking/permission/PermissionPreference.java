/*
 * Keeps two first-time flags in a private preferences file: one for permission asking and one for
 * tracking. Both are reached through one shared instance that opens the file lazily, and each read
 * yields true until its matching write stores false.
 */
package com.evtetro.sdk.tracking.permission;

import android.content.Context;
import android.content.SharedPreferences;

class PermissionPreference {

    private static final String PREF_IS_PERMISSION_FIRST_TIME = "is_beacon_first_time";
    private static final String PREF_IS_PERMISSION_FIRST_TIME_TRACKING = "is_beacon_first_time_tracking";
    private static final String PREF_PERMISSION = "com.evtetro.beacon.CHECK_PERMISSION";

    private SharedPreferences sharedPreferences;

    private static PermissionPreference sharedPref;

    private final String MY_PREF = "my_preferences";

    private SharedPreferences.Editor editor;

    PermissionPreference() {
    }

    public static PermissionPreference getInstance() {
        if (sharedPref == null) {
            sharedPref = new PermissionPreference();
        }
        return sharedPref;
    }

    /**
     * The first context given opens the file; later calls reuse that handle and ignore their own
     * context argument.
     */
    private SharedPreferences getSharedPreferences(Context context) {
        if (sharedPreferences == null) {
            sharedPreferences = context.getSharedPreferences(PREF_PERMISSION, Context.MODE_PRIVATE);
        }
        return sharedPreferences;
    }

    protected void firstTimeAsking(Context context, boolean isFirstTime) {
        // apply() persists in the background, but reads in this process see the new value at once.
        getSharedPreferences(context).edit().putBoolean(PREF_IS_PERMISSION_FIRST_TIME, isFirstTime).apply();
    }

    protected boolean isFirstTimeAsking(Context context) {
        // Defaults to true when nothing is stored, so a fresh install counts as a first time.
        return getSharedPreferences(context).getBoolean(PREF_IS_PERMISSION_FIRST_TIME, true);
    }

    protected void firstTimeTracking(Context context, boolean isFirstTime) {
        getSharedPreferences(context).edit().putBoolean(PREF_IS_PERMISSION_FIRST_TIME_TRACKING, isFirstTime).apply();
    }

    protected boolean isFirstTimeTracking(Context context) {
        return getSharedPreferences(context).getBoolean(PREF_IS_PERMISSION_FIRST_TIME_TRACKING, true);
    }

}
