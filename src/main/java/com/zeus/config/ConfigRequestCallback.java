/*
 * Takes the fetched config document, copies its "params" object into a new string map and puts
 * that map into the manager's localConfig with one assignment. A document without "params" leaves
 * the old map in place. An unreadable document goes to onFailed, which only logs, so localConfig
 * again stays as it was.
 */
package com.zeus.config;

import com.zeus.core.impl.base.net.RequestCallback;
import com.zeus.core.utils.LogUtils;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;

/**
 * Receives the config document and keeps its plain key-value "params" as the manager's
 * localConfig, which answers keys that have no condition config.
 */
class ConfigRequestCallback implements RequestCallback {

    final RemoteConfigManager manager;

    ConfigRequestCallback(final RemoteConfigManager manager) {
        this.manager = manager;
    }

    @Override
    public void onSuccess(String document) {
        try {
            final JSONObject params = new JSONObject(document).optJSONObject("params");
            if (params != null) {
                final HashMap<String, String> map = new HashMap<>();
                for (Iterator<String> keys = params.keys(); keys.hasNext(); ) {
                    final String key = keys.next();
                    // Values that are not strings are kept as their JSON text, so 3 becomes "3".
                    map.put(key, params.getString(key));
                }
                manager.localConfig = map;
            }
        } catch (Exception e) {
            onFailed(-1, String.valueOf(e));
        }
    }

    @Override
    public void onFailed(int stateCode, String msg) {
        LogUtils.w(RemoteConfigManager.TAG, "[fetch remote key-value config failed] code=" + stateCode + ",msg=" + msg);
    }
}
