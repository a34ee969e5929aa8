// Stand-in for the zeus SDK core's ZeusCache (not served here): values kept in the app's SharedPreferences.
package com.zeus.core.impl.cache;

import android.content.Context;
import android.content.SharedPreferences;

import com.zeus.core.impl.ZeusSDK;

public class ZeusCache {
    private static final ZeusCache instance = new ZeusCache();

    public static ZeusCache getInstance() {
        return instance;
    }

    private SharedPreferences prefs() {
        return ZeusSDK.getInstance().getContext().getSharedPreferences("zeus_cache", Context.MODE_PRIVATE);
    }

    public void saveBoolean(String key, boolean value) {
        prefs().edit().putBoolean(key, value).apply();
    }

    public void saveString(String key, String value) {
        prefs().edit().putString(key, value).apply();
    }
}
