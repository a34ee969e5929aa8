/*
 * Decides one condition by testing its rules in list order and stopping at the first that fails,
 * which gives an unmatched result with no value; only when no rule fails does the result carry the
 * condition's value. Each rule reads its parameter as text from ConditionParams and compares it by
 * operator in matches, and same does the equality test used by "=", "!=", "in" and "not_in".
 */
package com.zeus.config.condition.checker;

import com.zeus.config.condition.model.Condition;
import com.zeus.config.condition.model.ConditionParams;
import com.zeus.config.condition.model.ConditionResult;
import com.zeus.config.util.ValueUtils;

/**
 * A condition matches when every one of its rules does (a condition without rules always
 * matches). A rule on an unset or unknown parameter never matches. Numbers compare as numbers,
 * other values as text ignoring case; an ordering test on text never matches.
 */
public class DefaultConditionChecker implements ConditionChecker {

    @Override
    public ConditionResult check(ConditionParams params, Condition condition) {
        if (condition.getRules() != null) {
            for (Condition.Rule rule : condition.getRules()) {
                if (!matches(params.get(rule.param), rule.op, rule.value)) {
                    return new ConditionResult(false, null);
                }
            }
        }
        return new ConditionResult(true, condition.getValue());
    }

    private static boolean matches(String actual, String op, String expected) {
        // A missing side fails every operator, "!=" and "not_in" included, so a parameter that is
        // not set can never match because it is absent.
        if (actual == null || expected == null) {
            return false;
        }
        switch (op) {
            case "=":
                return same(actual, expected);
            case "!=":
                return !same(actual, expected);
            case "in":
            case "not_in":
                boolean found = false;
                // The list is split on commas and each item is trimmed, so the list "a, b"
                // contains "b".
                for (String item : expected.split(",")) {
                    if (same(actual, item.trim())) {
                        found = true;
                        break;
                    }
                }
                // For "in" the rule holds when an item was found; for "not_in" it holds when none
                // was.
                return found == "in".equals(op);
            case ">":
            case ">=":
            case "<":
            case "<=":
                if (!ValueUtils.isDecimal(actual) || !ValueUtils.isDecimal(expected)) {
                    return false;
                }
                final int c = Double.compare(Double.parseDouble(actual), Double.parseDouble(expected));
                switch (op) {
                    case ">":
                        return c > 0;
                    case ">=":
                        return c >= 0;
                    case "<":
                        return c < 0;
                    default:
                        return c <= 0;
                }
            default:
                return false;
        }
    }

    private static boolean same(String actual, String expected) {
        // When both sides are numbers their values are compared, so "1.0" equals "1"; otherwise
        // the text is compared ignoring case.
        if (ValueUtils.isDecimal(actual) && ValueUtils.isDecimal(expected)) {
            return Double.compare(Double.parseDouble(actual), Double.parseDouble(expected)) == 0;
        }
        return actual.equalsIgnoreCase(expected);
    }
}
