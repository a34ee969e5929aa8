package com.zeus.config.source;

import android.content.Context;
import android.content.SharedPreferences;

import com.zeus.config.entity.ConfigInfo;
import com.zeus.core.ZeusSDK;

import java.util.List;

/**
 * The local cache of the last config document fetched from the config server. A load runs at once
 * on the calling thread, so a start without the server is served from here.
 */
public class ConfigSource {

    private static final String PREFS = "zeus_remote_config";
    private static final String KEY_DOCUMENT = "document";

    private static SharedPreferences prefs() {
        return ZeusSDK.getInstance().getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Hands the cached configs to the callback, or a failure when the SDK has no context yet,
     * nothing is cached or the cache cannot be read.
     */
    public static void load(ConfigCallback callback) {
        if (ZeusSDK.getInstance().getContext() == null) {
            callback.onFailed(-3, "sdk not initialized");
            return;
        }
        final String document = prefs().getString(KEY_DOCUMENT, null);
        if (document == null) {
            callback.onFailed(-1, "no cached config");
            return;
        }
        final List<ConfigInfo> configs;
        try {
            configs = ConfigInfo.parseList(document);
        } catch (Exception e) {
            callback.onFailed(-2, "bad cached config: " + e.getMessage());
            return;
        }
        callback.onSuccess(configs);
    }

    /**
     * Keeps a config document fetched from the server for later loads (not before the SDK has a
     * context).
     */
    public static void save(String document) {
        if (ZeusSDK.getInstance().getContext() == null) {
            return;
        }
        prefs().edit().putString(KEY_DOCUMENT, document).apply();
    }
}
