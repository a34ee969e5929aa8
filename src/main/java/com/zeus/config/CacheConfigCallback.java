/*
 * Receives configs loaded from the cache source. A non-empty list replaces the manager's table
 * through updateConfigs. A null or empty list leaves the current table as it is, and a failure is
 * only logged as a warning.
 */
package com.zeus.config;

import com.zeus.config.entity.ConfigInfo;
import com.zeus.config.source.ConfigCallback;
import com.zeus.core.utils.LogUtils;

import java.util.List;

class CacheConfigCallback implements ConfigCallback {

    final RemoteConfigManager manager;

    CacheConfigCallback(final RemoteConfigManager manager) {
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
        LogUtils.w(RemoteConfigManager.TAG, "[fetch remote condition config cache failed] code=" + stateCode + ",msg=" + errorMsg);
    }
}
