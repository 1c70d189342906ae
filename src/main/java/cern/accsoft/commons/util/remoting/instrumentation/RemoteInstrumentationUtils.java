/*
 * Supplies helpers for logging remote invocations: the class to name a target by, the current user
 * name from one shared reflective invoker, and the client id attribute of an invocation, with
 * defaults replacing null user and client id values.
 */
package cern.accsoft.commons.util.remoting.instrumentation;

import cern.accsoft.commons.util.rba.RbaReflectiveInvoker;

import org.springframework.remoting.support.RemoteInvocation;

/**
 * Common utils for {@link RemoteInvocationInstrumentation}s.
 * 
 */
public final class RemoteInstrumentationUtils {

    private static final RbaReflectiveInvoker RBA_REFLECTIVE_INVOKER = new RbaReflectiveInvoker();

    private RemoteInstrumentationUtils() {
        throw new IllegalStateException("Do not instantiate this class");
    }

    /**
     * Uses the first interface the target's runtime class implements directly, in getInterfaces
     * order, and falls back to the class itself when it declares none.
     */
    public static Class<?> getClassForLogging(Object targetObject) {
        Class<?>[] interfaces = targetObject.getClass().getInterfaces();
        if (interfaces.length == 0) {
            return targetObject.getClass();
        }
        return interfaces[0];
    }

    public static String getRbacUser() {
        String user = RBA_REFLECTIVE_INVOKER.getUserName();
        return defaultString(user, "Unknown");
    }

    public static String getClientId(RemoteInvocation remoteInvocation) {
        String clientId = (String) remoteInvocation.getAttribute("CTX_CLIENT_ID");
        return defaultString(clientId, "");
    }

    private static String defaultString(String string, String defString) {
        return (string == null ? defString : string);
    }

}
