/*
 * Stand-in for the company's unpublished SGM monitoring agent: the application sets APP_CONFIG, which the real agent receives from its monitoring server.
 */
package com.talrinor.sgm.agent;

import com.talrinor.sgm.agent.config.AppConfig;

/**
 * The agent's settings.
 */
public final class Config {

    /**
     * The application's name, from the system property sgm.app.name.
     */
    public static final String APP_NAME = System.getProperty("sgm.app.name");

    /**
     * The monitored services' settings, null until set.
     */
    public static volatile AppConfig APP_CONFIG;

    private Config() {
    }
}
