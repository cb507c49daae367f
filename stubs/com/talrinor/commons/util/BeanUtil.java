/*
 * Stand-in for the company's unpublished com.talrinor.commons library; hands on to commons-lang3.
 */
package com.talrinor.commons.util;

import org.apache.commons.lang3.reflect.MethodUtils;

import java.lang.reflect.Method;

/**
 * Reflection helpers for beans.
 */
public final class BeanUtil {

    private BeanUtil() {
    }

    public static Method getMatchingAccessibleMethod(Class<?> type, String methodName, Class<?>[] parameterTypes) {
        return MethodUtils.getMatchingAccessibleMethod(type, methodName, parameterTypes);
    }
}
