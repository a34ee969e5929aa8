/*
 * Builds a RemoteConfig from a ConfigInfo by parsing its conditions text into Condition objects,
 * each holding Rule entries whose parameter names are looked up with ParamKey.of. Parsing is all
 * or nothing: one malformed entry throws out of parseCondition, is caught in parse and empties the
 * whole list, so the config falls back to its default value.
 */
package com.zeus.config.condition.parser;

import android.text.TextUtils;

import com.zeus.config.condition.model.Condition;
import com.zeus.config.condition.model.ParamKey;
import com.zeus.config.condition.model.RemoteConfig;
import com.zeus.config.entity.ConfigInfo;
import com.zeus.core.utils.LogUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Parses conditions written as
 * [{"value": "v", "rules": [{"param": "channel", "op": "in", "value": "a,b"}]}, ...], keeping
 * their order. A config without a key is dropped; one with unreadable conditions keeps only its
 * default value.
 */
public class DefaultConfigParser implements ConfigParser {

    private static final String TAG = "com.zeus.config.parser";

    @Override
    public RemoteConfig parse(ConfigInfo info) {
        if (info == null || TextUtils.isEmpty(info.getKey())) {
            return null;
        }
        final List<Condition> conditions = new ArrayList<>();
        if (!TextUtils.isEmpty(info.getConditions())) {
            try {
                final JSONArray array = new JSONArray(info.getConditions());
                for (int i = 0; i < array.length(); i++) {
                    // getJSONObject throws when an entry is not a JSON object, which sends the
                    // whole config to the catch below.
                    conditions.add(parseCondition(array.getJSONObject(i)));
                }
            } catch (JSONException e) {
                LogUtils.w(TAG, "[bad conditions] " + info.getKey() + ": " + e.getMessage());
                conditions.clear();
            }
        }
        return new RemoteConfig(info.getKey(), info.getValue(), conditions);
    }

    private static Condition parseCondition(JSONObject object) throws JSONException {
        final List<Condition.Rule> rules = new ArrayList<>();
        final JSONArray array = object.optJSONArray("rules");
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                final JSONObject rule = array.getJSONObject(i);
                // An unknown or absent param name gives a null ParamKey, and an absent op defaults
                // to "=".
                rules.add(new Condition.Rule(ParamKey.of(rule.optString("param")),
                        rule.optString("op", "="), rule.optString("value")));
            }
        }
        // An absent value stays null instead of becoming an empty string.
        return new Condition(object.optString("value", null), rules);
    }
}
