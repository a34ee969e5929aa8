package com.zeus.config.condition.model;

import java.util.List;

/**
 * A parsed config: its key, its default value and its conditions in priority order.
 */
public class RemoteConfig {

    private final String key;
    private final String defaultValue;
    private final List<Condition> conditions;

    public RemoteConfig(String key, String defaultValue, List<Condition> conditions) {
        this.key = key;
        this.defaultValue = defaultValue;
        this.conditions = conditions;
    }

    public String getKey() {
        return key;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public List<Condition> getConditions() {
        return conditions;
    }
}
