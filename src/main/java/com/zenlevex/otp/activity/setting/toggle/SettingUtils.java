/*
 * Stores boolean and long settings in the app's default SharedPreferences, looking them up again
 * from the given Context on every call; writes commit synchronously and return whether the write
 * succeeded.
 */
package com.zenlevex.otp.activity.setting.toggle;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * 一些配置系统设置的方法类
 */
public class SettingUtils {

    public static final String AUTO_SET = "auto_set";
    public static final String IS_WIFI_SET = "is_wifi_set";
    public static final String TIME_DRIFT = "time_drift";

    // 根据key获取对应的系统设置内容
    public static boolean get(Context context, String key, boolean def) {
        SharedPreferences shp = PreferenceManager
                .getDefaultSharedPreferences(context);
        // Returns def when the key is absent; a key stored as a long makes getBoolean throw
        // ClassCastException.
        return shp.getBoolean(key, def);
    }

    // 根据key设置对应的系统设置内容
    public static boolean set(Context context, String key, boolean value) {
        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(context)
                .edit();
        edit.putBoolean(key, value);
        // commit blocks until written to disk and returns false on failure.
        return edit.commit();
    }

    public static long getDriftVal(Context context, String key, long def) {
        SharedPreferences shp = PreferenceManager
                .getDefaultSharedPreferences(context);
        return shp.getLong(key, def);
    }

    /**
     * An int argument, such as set(ctx, TIME_DRIFT, 5), widens to long and picks this overload.
     */
    public static boolean set(Context context, String key, long value) {
        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(context)
                .edit();
        edit.putLong(key, value);
        return edit.commit();
    }
}
