/*
 * Stand-in for the company's unpublished SGM monitoring agent: it keeps trace ids on the thread and sends nothing anywhere.
 */
package com.talrinor.sgm.agent;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Opens and closes the spans of a trace.
 */
public final class ProxyHandler {

    /**
     * {traceId, spanId} of the call in progress on this thread.
     */
    public static final ThreadLocal<long[]> CONTEXT = new ThreadLocal<long[]>();

    private static final AtomicLong NEXT_ID = new AtomicLong();

    private ProxyHandler() {
    }

    /**
     * Opens a span in the trace of this thread, or in a new trace, and returns {traceId, parentSpanId, spanId}.
     */
    public static long[] before() {
        long[] current = CONTEXT.get();
        long spanId = NEXT_ID.incrementAndGet();
        long[] ids = current == null ? new long[]{NEXT_ID.incrementAndGet(), 0, spanId} : new long[]{current[0], current[1], spanId};
        CONTEXT.set(new long[]{ids[0], spanId});
        AgentContext.open(spanId);
        return ids;
    }

    /**
     * Closes the span and puts back the context that was there before it.
     */
    public static void after(long[] ids) {
        AgentContext.close(ids[2]);
        if (ids[1] == 0) {
            CONTEXT.remove();
        } else {
            CONTEXT.set(new long[]{ids[0], ids[1]});
        }
    }
}
