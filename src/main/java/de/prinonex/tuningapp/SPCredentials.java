/*
 * Wraps one private SharedPreferences file with static typed getters and setters, each opening the
 * file by its fixed name and using the enum constant's name() as the preference key. Renaming a
 * constant of SPCredentialKey therefore leaves its stored value unread.
 */
package de.prinonex.tuningapp;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's stored settings, kept in SharedPreferences under the names of SPCredentialKey. Unset,
 * a string reads null, an int -1 and a bool false.
 */
public class SPCredentials {

    /**
     * The preferences file name; every getter and setter opens this same file.
     */
    private static final String PREFERENCES_NAME = "de.prinonex.tuningapp.credentials";

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public static void setBoolForKey(Context context, SPCredentialKey key, boolean value) {
        // apply() makes the change visible to later getters at once and writes it to disk in the
        // background.
        preferences(context).edit().putBoolean(key.name(), value).apply();
    }

    public static boolean getBoolForKey(Context context, SPCredentialKey key) {
        return preferences(context).getBoolean(key.name(), false);
    }

    public static void setStringForKey(Context context, SPCredentialKey key, String value) {
        preferences(context).edit().putString(key.name(), value).apply();
    }

    public static String getStringForKey(Context context, SPCredentialKey key) {
        return preferences(context).getString(key.name(), null);
    }

    public static void setIntForKey(Context context, SPCredentialKey key, int value) {
        preferences(context).edit().putInt(key.name(), value).apply();
    }

    public static int getIntForKey(Context context, SPCredentialKey key) {
        // A stored -1 reads the same as an unset key.
        return preferences(context).getInt(key.name(), -1);
    }

    public static void removeKey(Context context, SPCredentialKey key) {
        // After removal the getters return their defaults again: null, -1 or false.
        preferences(context).edit().remove(key.name()).apply();
    }

    public static boolean isDemoMode(Context context) {
        return getBoolForKey(context, SPCredentialKey.bDEMOMODE);
    }
}
