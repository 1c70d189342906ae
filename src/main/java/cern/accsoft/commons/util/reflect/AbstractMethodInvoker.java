package cern.accsoft.commons.util.reflect;

import cern.accsoft.commons.util.Assert;
import cern.accsoft.commons.util.ReflectionUtils;

import java.lang.reflect.Method;

/**
 * Base class for MethodInvoker, that features common code for subclasses.
 *
 */
public abstract class AbstractMethodInvoker implements MethodInvoker {

    @Override
    public Object[] invoke(Object[] targets, Method method, Object[] args) {
        // Validation runs before doInvoke, so subclasses can read targets.length without a null
        // check. The args array is passed on unchecked.
        validateTargetsAndMethod(targets, method);
        return doInvoke(targets, method, args);
    }

    /**
     * Implement (optimized) method invocation here.
     *
     * @param targets the objects on which the method should be invoked
     * @param method the Method to invoke
     * @param args the arguments to invoke the method with
     * @return the corresponding return values of the invocations on each of the targets
     */
    protected abstract Object[] doInvoke(Object[] targets, Method method, Object[] args);

    /**
     * Actually execute the specified method on the given target.
     *
     * @param target the target object to apply the method to
     * @param method the method to invoke
     * @param args the method arguments
     * @return the invocation result
     */
    protected Object invoke(Object target, Method method, Object[] args) {
        return ReflectionUtils.invokeMethod(method, target, args);
    }

    /**
     * Only targets and method are checked. An empty targets array passes, and both subclasses then
     * return an empty result array.
     */
    protected static void validateTargetsAndMethod(Object[] targets, Method method) {
        Assert.notNull(targets, "Targets array must be non-null");
        Assert.notNull(method, "Method to be invoked must be non-null");
    }
}
