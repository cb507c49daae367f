/*
 * Stand-in for the company's unpublished com.talrinor.commons library.
 */
package com.talrinor.commons.log.access;

import java.util.ArrayList;
import java.util.List;

/**
 * What one call gives the access log.
 */
public class AccessLogParameters {

    private String funCode;

    private String responseCode = "00000";

    private String responseDesc;

    private String requestTrace = "<null>";

    private String responseTrace = "<null>";

    private List<Object> businessElements;

    private final long invokesStartTime = System.nanoTime();

    private long invokesEndTime = -1;

    public void setFunCode(String funCode) {
        this.funCode = funCode;
    }

    public String getResponseCode() {
        return responseCode;
    }

    public void setResponseCode(String responseCode) {
        this.responseCode = responseCode;
    }

    public String getResponseDesc() {
        return responseDesc;
    }

    public void setResponseDesc(String responseDesc) {
        this.responseDesc = responseDesc;
    }

    public String getRequestTrace() {
        return requestTrace;
    }

    public void setRequestTrace(String requestTrace) {
        this.requestTrace = requestTrace;
    }

    public String getResponseTrace() {
        return responseTrace;
    }

    public void setResponseTrace(String responseTrace) {
        this.responseTrace = responseTrace;
    }

    public List<Object> getBusinessElements() {
        return businessElements;
    }

    public void addBusinessElement(Object businessElement) {
        if (businessElements == null) {
            businessElements = new ArrayList<Object>();
        }
        businessElements.add(businessElement);
    }

    public long getInvokesStartTime() {
        return invokesStartTime;
    }

    public long getInvokesEndTime() {
        return invokesEndTime;
    }

    public void setInvokesEndTime(long invokesEndTime) {
        this.invokesEndTime = invokesEndTime;
    }
}
