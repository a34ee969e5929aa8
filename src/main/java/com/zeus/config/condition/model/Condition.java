package com.zeus.config.condition.model;

import java.util.List;

/**
 * One condition of a config: the value it gives when all of its rules match.
 */
public class Condition {

    private final String value;
    private final List<Rule> rules;

    public Condition(String value, List<Rule> rules) {
        this.value = value;
        this.rules = rules;
    }

    public String getValue() {
        return value;
    }

    public List<Rule> getRules() {
        return rules;
    }

    /**
     * A test of one parameter: "=", "!=", ">", ">=", "<", "<=" against a value, or "in" / "not_in"
     * against a comma-separated list. A null param is a name the parser did not know.
     */
    public static class Rule {
        public final ParamKey param;
        public final String op;
        public final String value;

        public Rule(ParamKey param, String op, String value) {
            this.param = param;
            this.op = op;
            this.value = value;
        }
    }
}
