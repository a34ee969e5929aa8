package com.zeus.config.condition.model;

import java.util.EnumMap;
import java.util.Map;

/**
 * The current values of the {@link ParamKey} parameters, gathered for one evaluation.
 */
public class ConditionParams {

    private final Map<ParamKey, Object> values = new EnumMap<>(ParamKey.class);

    public void put(ParamKey key, Object value) {
        values.put(key, value);
    }

    /**
     * The value as text, or null when the parameter is unset.
     */
    public String get(ParamKey key) {
        final Object value = key == null ? null : values.get(key);
        return value == null ? null : String.valueOf(value);
    }
}
