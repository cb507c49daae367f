/*
 * Stand-in for the company's unpublished com.talrinor.commons library.
 */
package com.talrinor.commons.log.access;

import org.apache.commons.lang3.reflect.FieldUtils;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Fills access log parameters from values marked with {@link AccessLogField}.
 */
public final class AccessLogAnnotationUtil {

    private AccessLogAnnotationUtil() {
    }

    /**
     * Annotated parameters of the service method give their argument values.
     */
    public static void extractMethodParameterAnnotations(AccessLogParameters params, Method method, Object[] args) {
        if (method == null || args == null) {
            return;
        }
        Annotation[][] annotations = method.getParameterAnnotations();
        for (int i = 0; i < annotations.length && i < args.length; i++) {
            for (Annotation annotation : annotations[i]) {
                if (annotation instanceof AccessLogField) {
                    fill(params, ((AccessLogField) annotation).value(), args[i]);
                }
            }
        }
    }

    /**
     * Annotated fields of each argument give their values.
     */
    public static void extractRequestAnnotations(AccessLogParameters params, Object[] args) throws IllegalAccessException {
        if (args == null) {
            return;
        }
        for (Object arg : args) {
            extractFields(params, arg);
        }
    }

    /**
     * Annotated fields of the result give their values.
     */
    public static void extractResultAnnotations(AccessLogParameters params, Object result) throws IllegalAccessException {
        extractFields(params, result);
    }

    private static void extractFields(AccessLogParameters params, Object target) throws IllegalAccessException {
        if (target == null) {
            return;
        }
        for (Field field : FieldUtils.getFieldsListWithAnnotation(target.getClass(), AccessLogField.class)) {
            fill(params, field.getAnnotation(AccessLogField.class).value(), FieldUtils.readField(field, target, true));
        }
    }

    private static void fill(AccessLogParameters params, AccessLogField.Kind kind, Object value) {
        if (value == null) {
            return;
        }
        switch (kind) {
            case REQUEST_TRACE:
                params.setRequestTrace(value.toString());
                break;
            case RESPONSE_TRACE:
                params.setResponseTrace(value.toString());
                break;
            case RESPONSE_CODE:
                params.setResponseCode(value.toString());
                break;
            case RESPONSE_DESC:
                params.setResponseDesc(value.toString());
                break;
            default:
                params.addBusinessElement(value);
        }
    }
}
