/*
 * Stand-in for the company's unpublished SGM monitoring agent; hands field look-ups on to commons-lang3.
 */
package com.talrinor.sgm.agent.util;

import org.apache.commons.lang3.reflect.FieldUtils;

import java.lang.reflect.Field;
import java.util.Map;

/**
 * Reflection helpers for method descriptions and values inside objects.
 */
public final class ReflectUtil {

    private ReflectUtil() {
    }

    /**
     * The method's name with its parameters' simple type names, like name(String,int).
     */
    public static String getMethodParametersDesc(String name, Class<?>[] types) {
        StringBuilder desc = new StringBuilder(name).append('(');
        for (int i = 0; i < types.length; i++) {
            desc.append(i == 0 ? "" : ",").append(types[i].getSimpleName());
        }
        return desc.append(')').toString();
    }

    /**
     * Follows a dotted path through fields and map keys; null for an empty path or a null on the way.
     */
    public static Object getValue(Object obj, String path) throws NoSuchFieldException, IllegalAccessException {
        if (path == null || path.isEmpty()) {
            return null;
        }
        Object value = obj;
        for (String name : path.split("\\.")) {
            if (value == null) {
                return null;
            }
            if (value instanceof Map) {
                value = ((Map<?, ?>) value).get(name);
            } else {
                Field field = FieldUtils.getField(value.getClass(), name, true);
                if (field == null) {
                    throw new NoSuchFieldException(value.getClass().getName() + "." + name);
                }
                value = field.get(value);
            }
        }
        return value;
    }
}
