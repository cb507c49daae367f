/*
 * Stand-in for the company's unpublished SGM monitoring agent.
 */
package com.talrinor.sgm.agent.config;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The monitored services of an application, by interface name.
 */
public class AppConfig {

    private final Map<String, ServiceConfig> services = new ConcurrentHashMap<String, ServiceConfig>();

    public ServiceConfig getService(String interfaceName) {
        return services.get(interfaceName);
    }

    public AppConfig putService(String interfaceName, ServiceConfig service) {
        services.put(interfaceName, service);
        return this;
    }
}
