package cern.accsoft.commons.util.traceid;

import java.util.UUID;

/**
 * Holds the trace id of the current thread, which follows one request across threads and processes.
 */
public final class TraceIds {

    private static final ThreadLocal<String> TRACE_ID = new ThreadLocal<>();

    private TraceIds() {
    }

    /**
     * @return the trace id of the current thread, or null if it has none
     */
    public static String getTraceId() {
        return TRACE_ID.get();
    }

    /**
     * @param traceId the trace id of the current thread; null clears it
     */
    public static void setTraceId(String traceId) {
        if (traceId == null) {
            clearTraceId();
        } else {
            TRACE_ID.set(traceId);
        }
    }

    public static void clearTraceId() {
        TRACE_ID.remove();
    }

    /**
     * Gives the current thread a new unique trace id if it has none.
     *
     * @return the trace id of the current thread
     */
    public static String setNewTraceIdIfMissing() {
        String traceId = TRACE_ID.get();
        if (traceId == null) {
            traceId = UUID.randomUUID().toString();
            TRACE_ID.set(traceId);
        }
        return traceId;
    }
}
