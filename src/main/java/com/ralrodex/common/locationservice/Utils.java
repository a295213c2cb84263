package com.ralrodex.common.locationservice;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Whether location updates are on, kept in the default SharedPreferences so it outlives the
 * service.
 */
class Utils {
    private static final String KEY_REQUESTING_LOCATION_UPDATES = "requesting_location_updates";

    static boolean requestingLocationUpdates(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(KEY_REQUESTING_LOCATION_UPDATES, false);
    }

    static void setRequestingLocationUpdates(Context context, boolean requestingLocationUpdates) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean(KEY_REQUESTING_LOCATION_UPDATES, requestingLocationUpdates).apply();
    }
}
