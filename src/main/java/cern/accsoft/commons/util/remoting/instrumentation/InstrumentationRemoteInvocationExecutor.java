package cern.accsoft.commons.util.remoting.instrumentation;

import cern.accsoft.commons.util.userctx.ContextAwareRemoteInvocationExecutor;

import com.google.common.collect.Lists;

import java.lang.reflect.InvocationTargetException;
import java.util.List;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.remoting.support.RemoteInvocation;

/**
 * A RemoteInvocationExecutor capable of running a RemoteInvocation with some optional instrumentation logic.
 * <p>
 * RemoteInstrumentation are run before the invocation in the order in which they have been declared, and after
 * success and after failure of the invocation in the reverse order (to respect hooks orders).
 * </p>
 * 
 */
public class InstrumentationRemoteInvocationExecutor extends ContextAwareRemoteInvocationExecutor {

    private static final Logger LOGGER = LoggerFactory.getLogger(InstrumentationRemoteInvocationExecutor.class);
    private static final String INSTRUMENTATION = "Instrumentation ";

    private final List<RemoteInvocationInstrumentation> instrumentations;
    private final List<RemoteInvocationInstrumentation> reverseInstrumentations;

    public InstrumentationRemoteInvocationExecutor(List<RemoteInvocationInstrumentation> instrumentations) {
        this.instrumentations = Objects.requireNonNull(instrumentations,
                "Please provide a non-null list of remote invocation instrumentations");

        // Lists.reverse gives a reversed view backed by the given list, not a copy. Later changes
        // to that list show up in both orders.
        this.reverseInstrumentations = Lists.reverse(instrumentations);
    }

    @Override
    protected final Object doInvoke(RemoteInvocation invocation, Object targetObject)
            throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        // Before-hooks run outside the try. A hook that throws prevents the invocation and
        // triggers no failure hooks, which lets a hook block access. Hooks that already ran get no
        // after-callback in that case.
        invokeOnStart(invocation, targetObject);
        try {

            Object result = invokeInstrumented(invocation, targetObject);
            // Success hooks catch their own exceptions, so a failing hook never turns a successful
            // call into a failure.
            invokeOnSuccess(invocation, targetObject, result);
            return result;

        } catch (Exception ex) {
            // Failure hooks see the original exception, and it is rethrown unchanged. Exceptions
            // from the hooks are only logged, so they cannot replace it.
            invokeOnFailure(invocation, targetObject, ex);
            // Rethrowing the caught Exception compiles only because the try block throws just the
            // three declared checked types. Any new checked exception in it must be declared too.
            throw ex;
        }
    }

    /**
     * Subclasses can override this to change the actual call. Since doInvoke is final, the hooks
     * always wrap it.
     */
    protected Object invokeInstrumented(RemoteInvocation invocation, Object targetObject)
            throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        return invocation.invoke(targetObject);
    }

    /**
     * Call the beforeInvocation methods of the registered {@link RemoteInvocationInstrumentation}.
     * 
     * @param invocation The current RemoteInvocation
     * @param targetObject The object on which the invocation is done
     */
    private void invokeOnStart(RemoteInvocation invocation, Object targetObject) {
        for (RemoteInvocationInstrumentation instrumentation : instrumentations) {
            instrumentation.beforeInvocation(invocation, targetObject);
        }
    }

    /**
     * Call the afterInvocationFailure methods of the registered {@link RemoteInvocationInstrumentation} in reverse
     * order.
     * 
     * @param invocation The current RemoteInvocation
     * @param targetObject The object on which the invocation is done
     * @param e Method invocation exception
     */
    private void invokeOnFailure(RemoteInvocation invocation, Object targetObject, Exception e) {
        // Reverse order makes the first-declared hook the last to see the outcome, like nested
        // before/after pairs. With hooks A, B the order is before A, before B, then after B, after
        // A.
        for (RemoteInvocationInstrumentation instrumentation : reverseInstrumentations) {
            try {
                instrumentation.afterInvocationFailure(invocation, targetObject, e);
            } catch (Exception instrumentationException) {
                LOGGER.error(
                        INSTRUMENTATION + instrumentation.getClass().getSimpleName()
                                + " failed after actual invocation failure",
                        instrumentationException);
            }
        }
    }

    /**
     * Call the afterInvocationSuccess methods of the registered {@link RemoteInvocationInstrumentation} in reverse
     * order.
     * 
     * @param invocation The current RemoteInvocation
     * @param targetObject The object on which the invocation was done
     * @param result Invocation result
     */
    private void invokeOnSuccess(RemoteInvocation invocation, Object targetObject, Object result) {
        for (RemoteInvocationInstrumentation instrumentation : reverseInstrumentations) {
            try {
                instrumentation.afterInvocationSuccess(invocation, targetObject, result);
            } catch (Exception instrumentationException) {
                LOGGER.error(
                        INSTRUMENTATION + instrumentation.getClass().getSimpleName()
                                + " failed after actual invocation success",
                        instrumentationException);
            }
        }
    }
}
