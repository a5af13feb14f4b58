/*
 * Null-safe checks: null counts as both empty and blank.
 */
package com.networkbench.agent.impl.util;

public class StringUtils {

    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    /** Empty or only white space. */
    public static boolean isBlank(String value) {
        // trim drops chars up to U+0020, so "\t\n" counts as blank.
        return value == null || value.trim().isEmpty();
    }
}
