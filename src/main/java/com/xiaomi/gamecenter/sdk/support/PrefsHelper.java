package com.xiaomi.gamecenter.sdk.support;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefsHelper {

    public static String getString(Context context, String key) {
        return context.getApplicationContext().getSharedPreferences("gamesdk", Context.MODE_PRIVATE).getString(key, "");
    }

    public static void remove(Context context, String key) {
        context.getApplicationContext().getSharedPreferences("gamesdk", Context.MODE_PRIVATE).edit().remove(key).apply();
    }

    public static void putString(Context context, String key, String value) {
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("gamesdk", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, value);
        editor.apply();
    }
}
