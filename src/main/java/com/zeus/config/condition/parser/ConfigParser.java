package com.zeus.config.condition.parser;

import com.zeus.config.condition.model.RemoteConfig;
import com.zeus.config.entity.ConfigInfo;

/**
 * Turns a config as received into a {@link RemoteConfig}, or null when it cannot be used.
 */
public interface ConfigParser {

    RemoteConfig parse(ConfigInfo info);
}
