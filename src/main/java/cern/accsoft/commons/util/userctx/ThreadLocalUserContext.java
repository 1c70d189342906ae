package cern.accsoft.commons.util.userctx;

import java.io.Serializable;
import java.util.Map;

/**
 * Holds the user context of the current thread: on the server, the attributes of the remote invocation being
 * executed, as set by {@link ContextAwareRemoteInvocationExecutor}.
 */
public final class ThreadLocalUserContext {

    private static final ThreadLocal<Map<String, Serializable>> USER_CONTEXT = new ThreadLocal<>();

    private ThreadLocalUserContext() {
    }

    /**
     * @return the user context of the current thread, or null if none is set
     */
    public static Map<String, Serializable> get() {
        return USER_CONTEXT.get();
    }

    public static void set(Map<String, Serializable> userContext) {
        USER_CONTEXT.set(userContext);
    }

    public static void clear() {
        USER_CONTEXT.remove();
    }
}
