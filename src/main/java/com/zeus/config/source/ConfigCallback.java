package com.zeus.config.source;

import com.zeus.config.entity.ConfigInfo;

import java.util.List;

/**
 * Receives configs from the cache ({@link ConfigSource}) or from the config server.
 */
public interface ConfigCallback {

    void onSuccess(List<ConfigInfo> configs);

    void onFailed(int stateCode, String errorMsg);
}
