/*
 * Process-wide singleton that wraps the application context and reads and writes the default
 * SharedPreferences by key. Writes commit through apply(), and reads of absent keys return false,
 * 0, 0 or "". clearUserPreferences removes two stored keys and drops the singleton so the next
 * getHelper builds a new one.
 */
package com.ralrodex.common;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class PreferencesHelper extends ContextWrapper {

    private static PreferencesHelper instance;

    private PreferencesHelper(Context base) {

        // The application context is kept rather than the caller's, so the long-lived singleton
        // does not hold onto an Activity.
        super(base.getApplicationContext());
    }

    /**
     * Synchronized so that concurrent first calls create only one instance; the context passed
     * after the first call is ignored.
     */
    public static synchronized PreferencesHelper getHelper(Context context) {

        if (instance == null) {
            instance = new PreferencesHelper(context);
        }
        return (instance);
    }

    public void addPreferenceBoolean(final String preference, final boolean value) {

        final SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        editor.putBoolean(preference, value);
        // apply updates memory at once and writes to disk in the background, without reporting
        // whether that write fails.
        editor.apply();
    }

    public void addPreferenceInt(final String preference, final int value) {

        final SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        editor.putInt(preference, value);
        editor.apply();
    }

    public void addPreferenceLong(final String preference, final long value) {

        final SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        editor.putLong(preference, value);
        editor.apply();
    }

    public void addPreferenceString(final String preference, final String value) {

        final SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        editor.putString(preference, value);
        editor.apply();
    }

    public void clearUserPreferences() {

        removePreference("ralrodexAccessToken");
        removePreference("ralrodexUserEmail");
        // References already held keep working; only later getHelper calls get a new instance.
        instance = null;
    }

    public boolean getPreferenceBoolean(final String preference) {

        // An absent key reads as false; preferenceExists tells it apart from a stored false.
        return PreferenceManager.getDefaultSharedPreferences(this).getBoolean(preference, false);
    }

    public int getPreferenceInt(final String preference) {

        return PreferenceManager.getDefaultSharedPreferences(this).getInt(preference, 0);
    }

    public long getPreferenceLong(final String preference) {

        return PreferenceManager.getDefaultSharedPreferences(this).getLong(preference, 0);
    }

    public String getPreferenceString(final String preference) {

        return PreferenceManager.getDefaultSharedPreferences(this).getString(preference, "");
    }

    /**
     * The result is a boxed Boolean, although contains never yields null.
     */
    public Boolean preferenceExists(final String preference) {

        return PreferenceManager.getDefaultSharedPreferences(this).contains(preference);
    }

    public void removePreference(final String preference) {

        final SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        editor.remove(preference);
        editor.apply();
    }
}
