package com.zeus.config;

import com.zeus.config.entity.ConfigInfo;
import com.zeus.config.source.ConfigCallback;
import com.zeus.core.utils.LogUtils;

import java.util.List;

/**
 * Ends the cache read that comes before a fetch: whether or not a cache was found, the requests to
 * the config server are made next.
 */
class FetchConfigCallback implements ConfigCallback {

    final RemoteConfigManager manager;

    FetchConfigCallback(final RemoteConfigManager manager) {
        this.manager = manager;
    }

    @Override
    public void onSuccess(List<ConfigInfo> configs) {
        manager.requestConfigs();
    }

    @Override
    public void onFailed(int stateCode, String errorMsg) {
        LogUtils.d(RemoteConfigManager.TAG, "[no remote condition config cache before fetch] code=" + stateCode + ",msg=" + errorMsg);
        manager.requestConfigs();
    }
}
