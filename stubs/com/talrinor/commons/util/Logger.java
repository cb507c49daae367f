/*
 * Stand-in for the company's unpublished com.talrinor.commons library: a logger over java.util.logging.
 */
package com.talrinor.commons.util;

import java.util.logging.Level;

/**
 * Logger that joins its parts into one message; a trailing Throwable becomes the record's thrown.
 */
public class Logger {

    private static final Logger TIME_LOGGER = new Logger();

    private final java.util.logging.Logger delegate;

    /**
     * Names the logger after the class that creates it.
     */
    public Logger() {
        this(new Throwable().getStackTrace()[1].getClassName());
    }

    Logger(String name) {
        delegate = java.util.logging.Logger.getLogger(name);
    }

    public static void timeSpentNan(String name, long startNanos, long thresholdNanos) {
        long spent = System.nanoTime() - startNanos;
        if (spent > thresholdNanos) {
            TIME_LOGGER.warn(name, " spent ", Formatter.formatNS(spent), "(ns)");
        }
    }

    public boolean isDebugEnabled() {
        return delegate.isLoggable(Level.FINE);
    }

    public boolean isInfoEnabled() {
        return delegate.isLoggable(Level.INFO);
    }

    public void debug(Object... parts) {
        log(Level.FINE, parts);
    }

    public void info(Object... parts) {
        log(Level.INFO, parts);
    }

    public void warn(Object... parts) {
        log(Level.WARNING, parts);
    }

    private void log(Level level, Object[] parts) {
        if (!delegate.isLoggable(level)) {
            return;
        }
        int last = parts.length - 1;
        Throwable thrown = last >= 0 && parts[last] instanceof Throwable ? (Throwable) parts[last] : null;
        StringBuilder message = new StringBuilder();
        for (int i = 0; i < (thrown == null ? parts.length : last); i++) {
            message.append(parts[i]);
        }
        delegate.log(level, message.toString(), thrown);
    }
}
