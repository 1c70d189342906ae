package cern.accsoft.commons.util.remoting.instrumentation;

import org.springframework.remoting.support.RemoteInvocation;

/**
 * Define hooks to be run at different steps of a remote method invocation.
 * <p>
 * Typical hooks are chain-of-responsibility access blocking access to invocation or logging and metrics about
 * invocation.
 * 
 */
public interface RemoteInvocationInstrumentation {

    /**
     * Code executed just before the actual method invocation.
     * <p>
     * Useful for access blocking, logging and instrumentation.
     * </p>
     *
     * @param invocation The current RemoteInvocation
     * @param targetObject The object on which the invocation is done
     */
    void beforeInvocation(RemoteInvocation invocation, Object targetObject);

    /**
     * Code executed just after the actual method invocation has been performed successfully..
     *
     * @param invocation The current RemoteInvocation
     * @param targetObject The object on which the invocation was done
     * @param result Invocation result
     */
    void afterInvocationSuccess(RemoteInvocation invocation, Object targetObject, Object result);

    /**
     * Code executed just after the actual method invocation fails.
     *
     * @param invocation The current RemoteInvocation
     * @param targetObject The object on which the invocation is done
     * @param exception Method invocation exception
     */
    void afterInvocationFailure(RemoteInvocation invocation, Object targetObject, Exception exception);
}
