/*
 * Captures the trace id current on the constructing thread and reinstates it wherever setContext
 * later runs; clearContext removes it.
 */
package cern.accsoft.commons.util.traceid;

import cern.accsoft.commons.util.executor.ContextForwarder;

public class TraceIdContextForwarder implements ContextForwarder {

    private final String traceId = TraceIds.getTraceId();

    @Override
    public void setContext() {
        TraceIds.setTraceId(traceId);
    }

    @Override
    public void clearContext() {
        TraceIds.clearTraceId();
    }

}
