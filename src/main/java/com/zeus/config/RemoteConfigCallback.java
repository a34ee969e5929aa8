/*
 * Hands a non-empty list of configs from the config API to the manager's updateConfigs; null or
 * empty results change nothing, and a failure only writes a warning with its code and message.
 */
package com.zeus.config;

import com.zeus.config.entity.ConfigInfo;
import com.zeus.config.source.ConfigCallback;
import com.zeus.core.utils.LogUtils;

import java.util.List;

class RemoteConfigCallback implements ConfigCallback {

    final RemoteConfigManager manager;

    RemoteConfigCallback(final RemoteConfigManager manager) {
        this.manager = manager;
    }

    @Override
    public void onSuccess(List<ConfigInfo> configs) {
        if (configs != null && configs.size() > 0) {
            manager.updateConfigs(configs);
        }
    }

    @Override
    public void onFailed(int stateCode, String errorMsg) {
        LogUtils.w(RemoteConfigManager.TAG, "[fetch remote condition config failed] code=" + stateCode + ",msg=" + errorMsg);
    }
}
