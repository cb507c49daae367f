/*
 * Stand-in for the company's unpublished com.talrinor.commons library.
 */
package com.talrinor.commons.util;

import java.util.Locale;

/**
 * Formats durations for log lines.
 */
public final class Formatter {

    private Formatter() {
    }

    /**
     * The nanoseconds with grouped digits, like 1,234,567.
     */
    public static String formatNS(long nanos) {
        return String.format(Locale.ROOT, "%,d", nanos);
    }
}
