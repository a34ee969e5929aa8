package com.zeus.config.condition.model;

/**
 * Whether a condition matched, and the value it gives when it did.
 */
public class ConditionResult {

    public final boolean matched;
    public final String value;

    public ConditionResult(boolean matched, String value) {
        this.matched = matched;
        this.value = value;
    }
}
