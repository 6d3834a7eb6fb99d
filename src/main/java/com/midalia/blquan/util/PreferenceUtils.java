/*
 * Reads and writes string and boolean settings, in either a named private preferences file or the
 * default one. Every write uses commit, which stores the change synchronously on the calling
 * thread before returning; its boolean result is dropped.
 */
package com.midalia.blquan.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * SharedPreferences helpers. The ByKey methods use a named file (login_info, BBS, LIKE, GAME,
 * VERSION...), the others the app's default preferences file.
 */
public class PreferenceUtils {

    /**
     * Returns "" when the key is missing.
     */
    public static String getPrefStringByKey(Context context, String fileName, String key) {
        SharedPreferences pref = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
        return pref.getString(key, "");
    }

    public static void setPrefStringByKey(Context context, String fileName, String key, String value) {
        SharedPreferences pref = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
        // A failed commit is not reported, so callers cannot tell whether the value was stored.
        pref.edit().putString(key, value).commit();
    }

    /**
     * defaultValue is returned only when the key is missing; getString passes "".
     */
    public static String getPrefString(Context context, String key, String defaultValue) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(key, defaultValue);
    }

    public static void setPrefString(Context context, String key, String value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key, value).commit();
    }

    /**
     * Returns "" when the key is missing.
     */
    public static String getString(Context context, String key) {
        return getPrefString(context, key, "");
    }

    public static void setString(Context context, String key, String value) {
        setPrefString(context, key, value);
    }

    /**
     * defaultValue is returned when the key is missing.
     */
    public static boolean getBool(Context context, String key, boolean defaultValue) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, defaultValue);
    }

    public static void setBool(Context context, String key, boolean value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(key, value).commit();
    }
}
