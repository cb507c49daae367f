/*
 * Stand-in for the company's unpublished SGM monitoring agent.
 */
package com.talrinor.sgm.agent.util;

/**
 * String helpers of the agent.
 */
public final class StringUtils {

    private StringUtils() {
    }

    public static String stringNull(String value) {
        return value == null ? "" : value;
    }

    /**
     * Whether the code is not null and matches the regular expression.
     */
    public static boolean match(String code, String pattern) {
        return code != null && code.matches(pattern);
    }

    public static boolean isNumber(char c) {
        return c >= '0' && c <= '9';
    }
}
