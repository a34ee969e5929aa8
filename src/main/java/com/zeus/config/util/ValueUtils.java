package com.zeus.config.util;

import java.util.regex.Pattern;

/**
 * Checks that a config value has the form a typed getter reads.
 */
public class ValueUtils {

    private static final Pattern INTEGER = Pattern.compile("[-+]?\\d+");
    private static final Pattern DECIMAL = Pattern.compile("[-+]?(\\d+(\\.\\d*)?|\\.\\d+)");

    /**
     * "true" or "false", in any case.
     */
    public static boolean isBoolean(String value) {
        return "true".equalsIgnoreCase(value) || "false".equalsIgnoreCase(value);
    }

    public static boolean isInteger(String value) {
        return value != null && INTEGER.matcher(value).matches();
    }

    public static boolean isDecimal(String value) {
        return value != null && DECIMAL.matcher(value).matches();
    }
}
