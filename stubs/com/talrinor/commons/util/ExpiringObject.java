/*
 * Stand-in for the company's unpublished com.talrinor.commons library.
 */
package com.talrinor.commons.util;

import java.util.concurrent.TimeUnit;

/**
 * A value that expires once its timeout has passed since it was made.
 */
public class ExpiringObject<T> {

    private final T value;

    private final long expiresAtNanos;

    public ExpiringObject(T value, long timeout, TimeUnit unit) {
        this.value = value;
        this.expiresAtNanos = System.nanoTime() + unit.toNanos(timeout);
    }

    public T getValue() {
        return value;
    }

    public boolean isExpired() {
        return System.nanoTime() - expiresAtNanos > 0;
    }
}
