package cern.accsoft.commons.util.reflect;

import java.lang.reflect.Method;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of {@link MethodInvoker}, that invokes methods on all objects (targets) in the same thread (one after
 * the other).
 * <p>
 * This is useful in cases, where invoking methods one after the other is fast enough (method call duration * number of
 * objects is acceptable), or the overhead of creating and destroying threads is too big.
 *
 */
public class SameThreadMethodInvoker extends AbstractMethodInvoker {

    private static final Logger LOG = LoggerFactory.getLogger(SameThreadMethodInvoker.class);

    /**
     * When true, a failing target is logged and gives null in its result slot, and the remaining
     * targets still run. When false, the first failure ends the loop and no results are returned.
     */
    private final boolean ignoreExceptions;

    public SameThreadMethodInvoker() {
        this(false);
    }

    public SameThreadMethodInvoker(boolean ignoreExceptions) {
        this.ignoreExceptions = ignoreExceptions;
    }

    @Override
    protected Object[] doInvoke(Object[] targets, Method method, Object[] args) {
        Object[] results = new Object[targets.length];

        for (int i = 0; i < targets.length; i++) {
            if (ignoreExceptions) {
                results[i] = this.doInvokeSafely(targets[i], method, args);
            } else {
                results[i] = doInvokeUnsafely(targets[i], method, args);
            }
        }

        return results;
    }

    private Object doInvokeSafely(Object target, Method method, Object[] args) {
        try {
            return super.invoke(target, method, args);
        } catch (Throwable t) {
            LOG.error("Failed to perform invocation", t);
            return null;
        }
    }

    private Object doInvokeUnsafely(Object target, Method method, Object[] args) {
        return super.invoke(target, method, args);
    }
}
