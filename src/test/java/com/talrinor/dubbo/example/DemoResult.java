/*
 * Result of DemoService.query, serialized between provider and consumer, whose code field is
 * marked for the access log.
 */
package com.talrinor.dubbo.example;

import com.talrinor.commons.log.access.AccessLogField;

import java.io.Serializable;

/**
 * The answer of a query: a response code and a message.
 */
public class DemoResult implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Marked as the response code, so access-log field extraction reads it from the result;
     * message is not marked.
     */
    @AccessLogField(AccessLogField.Kind.RESPONSE_CODE)
    private final String code;

    private final String message;

    public DemoResult(String code, String message) {
        this.code = code;
        this.message = message;
    }

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return code + " " + message;
    }
}
