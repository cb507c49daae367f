/*
 * Stand-in for the company's unpublished SGM monitoring agent.
 */
package com.talrinor.sgm.agent.config;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The monitored methods of a service, by method description or name.
 */
public class ServiceConfig {

    private final Map<String, MethodConfig> methods = new ConcurrentHashMap<String, MethodConfig>();

    public MethodConfig getMethod(String methodDescOrName) {
        return methods.get(methodDescOrName);
    }

    public ServiceConfig putMethod(String methodDescOrName, MethodConfig method) {
        methods.put(methodDescOrName, method);
        return this;
    }
}
