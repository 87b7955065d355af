package com.peltera.watchface.carbongears.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's private key-value store, kept in the SharedPreferences file given by name. The key
 * argument is accepted for its callers, who pass different keys for the same file; nothing stored
 * depends on it.
 */
public class PelteraData {

    private final SharedPreferences preferences;

    public PelteraData(Context context, String name, String key) {
        // Every instance with the same name opens the same file, whatever key it was given.
        preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public int getInt(String key, int defaultValue) {
        return preferences.getInt(key, defaultValue);
    }

    public void putInt(String key, int value) {
        // commit writes before returning, so a read straight after sees the value.
        preferences.edit().putInt(key, value).commit();
    }

    public long getLong(String key, long defaultValue) {
        return preferences.getLong(key, defaultValue);
    }

    public void putLong(String key, long value) {
        preferences.edit().putLong(key, value).commit();
    }
}
