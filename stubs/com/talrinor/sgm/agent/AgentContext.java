/*
 * Stand-in for the company's unpublished SGM monitoring agent: it records nothing into the extra data.
 */
package com.talrinor.sgm.agent;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Extra data that the agent keeps for each open span.
 */
public final class AgentContext {

    private static final Map<Long, StringBuffer> EXTRA_DATA = new ConcurrentHashMap<Long, StringBuffer>();

    private AgentContext() {
    }

    public static StringBuffer get(long spanId) {
        return EXTRA_DATA.get(spanId);
    }

    static void open(long spanId) {
        EXTRA_DATA.put(spanId, new StringBuffer());
    }

    static void close(long spanId) {
        EXTRA_DATA.remove(spanId);
    }
}
