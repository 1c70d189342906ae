package cern.accsoft.commons.util.reflect;

import java.lang.reflect.Method;

/**
 * Interface, which defines a mechanism to execute methods on objects (targets), by specifying the method and the
 * arguments to be applied.
 *
 */
public interface MethodInvoker {

    /**
     * <p>
     * Performs the invocation of a method with specified arguments on all target objects.
     * </p>
     *
     * <p>
     * The order of the return values MUST be the same than the order of the {@code targets} argument.
     * </p>
     *
     * @param targets all the target object for the invocation - must be non-null.
     * @param method - the method to call.
     * @param args the arguments to pass
     * @return the return values of all the method invocations, according to the order of the {@code targets} argument.
     */
    Object[] invoke(Object[] targets, Method method, Object[] args);
}
