/*
 * Static int and boolean getters and setters over one private preferences file, global_settings,
 * obtained through ApplicationDelegate.
 */
package com.belrazo.binder.ui.common;

import android.content.Context;
import android.content.SharedPreferences;

import com.belrazo.binder.ui.app.ApplicationDelegate;

/**
 * Settings of the SDK screens that outlive a sign-in, such as the files view mode.
 */
public final class GlobalSettings {
    private static final String PREFS = "global_settings";

    private GlobalSettings() {
    }

    private static SharedPreferences prefs() {
        return ApplicationDelegate.getPrefs(PREFS, Context.MODE_PRIVATE);
    }

    public static int read(String key, int defaultValue) {
        // A key stored as the other type makes getInt throw a ClassCastException instead of
        // returning the default.
        return prefs().getInt(key, defaultValue);
    }

    public static boolean read(String key, boolean defaultValue) {
        return prefs().getBoolean(key, defaultValue);
    }

    public static void write(String key, int value) {
        // apply writes to disk in the background, but read sees the new value straight away.
        prefs().edit().putInt(key, value).apply();
    }

    public static void write(String key, boolean value) {
        prefs().edit().putBoolean(key, value).apply();
    }
}
