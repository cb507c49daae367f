/*
 * Stand-in for the company's unpublished com.talrinor.commons library.
 */
package com.talrinor.commons.log.access;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a field or a service method parameter whose value fills one part of the access log.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD, ElementType.PARAMETER})
public @interface AccessLogField {

    Kind value();

    /**
     * The part of the access log that the value fills.
     */
    enum Kind {
        REQUEST_TRACE, RESPONSE_TRACE, RESPONSE_CODE, RESPONSE_DESC, BUSINESS_ELEMENT
    }
}
