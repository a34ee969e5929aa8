package com.zeus.config.entity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * One config as the config server sends it: its key, its default value and its conditions as raw
 * JSON text, parsed later by the condition parser.
 */
public class ConfigInfo {

    private final String key;
    private final String value;
    private final String conditions;

    public ConfigInfo(String key, String value, String conditions) {
        this.key = key;
        this.value = value;
        this.conditions = conditions;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    /**
     * The JSON array of conditions, or null when the config has none.
     */
    public String getConditions() {
        return conditions;
    }

    /**
     * Reads the "configs" array of a config document:
     * {"configs": [{"key": "k", "value": "default", "conditions": [...]}], "params": {...}}.
     */
    public static List<ConfigInfo> parseList(String document) throws JSONException {
        final JSONArray array = new JSONObject(document).optJSONArray("configs");
        final List<ConfigInfo> list = new ArrayList<>();
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                final JSONObject item = array.getJSONObject(i);
                final JSONArray conditions = item.optJSONArray("conditions");
                list.add(new ConfigInfo(item.optString("key", null), item.optString("value", null),
                        conditions == null ? null : conditions.toString()));
            }
        }
        return list;
    }
}
