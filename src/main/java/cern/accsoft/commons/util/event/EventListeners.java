package cern.accsoft.commons.util.event;

import cern.accsoft.commons.util.Assert;
import cern.accsoft.commons.util.BeanUtils;
import cern.accsoft.commons.util.ReflectionUtils;

import java.awt.event.ActionListener;
import java.beans.PropertyChangeListener;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionListener;

/**
 * A utility class to map a listener method to a method on the controller without the need of a specifically prepared
 * listener class. The controller methods can have different numbers of parameters compared to a listener method. The
 * {@link EventListeners} only works on interfaces. When the created object is used in {@link EventListenerSupport} the
 * target methods are silently invoked on the controllers.
 */
public abstract class EventListeners {

    /**
     * Creates a {@link ActionListener} out of a controller-method.
     * 
     * @param target
     *            the controller object on which methods will be called when the underlying listener is triggered
     * @param methodName
     *            the name of the controller method
     * @return the newly created listener
     */
    public static ActionListener actionListener(Object target, String methodName) {
        // A null listener method name means every listener method triggers the target.
        return create(ActionListener.class, target, methodName, null);
    }

    /**
     * Creates a {@link ListSelectionListener} out of a controller-method.
     * 
     * @param target
     *            the controller object on which methods will be called when the underlying listener is triggered
     * @param methodName
     *            the name of the controller method
     * @return the newly created listener
     */
    public static ListSelectionListener listSelectionListener(Object target, String methodName) {
        return create(ListSelectionListener.class, target, methodName, null);
    }

    /**
     * Creates a {@link ChangeListener} out of a controller-method.
     * 
     * @param target
     *            the controller object on which methods will be called when the underlying listener is triggered
     * @param methodName
     *            the name of the controller method
     * @return the newly created listener
     */
    public static ChangeListener changeListener(Object target, String methodName) {
        return create(ChangeListener.class, target, methodName, null);
    }

    /**
     * Creates a {@link PropertyChangeListener} out of a controller-method.
     * 
     * @param target
     *            the controller object on which methods will be called when the underlying listener is triggered
     * @param methodName
     *            the name of the controller method
     * @return the newly created listener
     */
    public static PropertyChangeListener propertyChangeListener(Object target, String methodName) {
        return create(PropertyChangeListener.class, target, methodName, null);
    }

    /**
     * Creates a proxied object that represents the listenerClass and forwards all incoming events to the calling object
     * according to the communication parameters.
     * 
     * @param listenerClass
     *            the interface that is implemented
     * @param target
     *            the controller object on which methods will be called when the underlying listener is triggered
     * @param methodName
     *            the name of the controller method
     * @return the newly created listener
     */
    public static <T> T create(Class<T> listenerClass, Object target, String methodName) {
        return create(listenerClass, target, methodName, null);
    }

    /**
     * Creates a proxied object that represents the listenerClass and forwards all incoming events to the calling object
     * according to the communication parameters. The listener's assigned task is limited to a special event handler
     * method.
     * 
     * @param listenerClass
     *            the interface that is implemented
     * @param target
     *            the controller object on which methods will be called when the underlying listener is triggered
     * @param methodName
     *            the name of the controller method
     * @param listenerMethodName
     *            the name of the event handler method
     * @return the newly created listener
     */
    public static <T> T create(Class<T> listenerClass, Object target, String methodName, String listenerMethodName) {

        Assert.notNull(listenerClass, "Listener class must be non-null");
        Assert.notNull(target, "Target object must be non-null");
        Assert.hasText(methodName, "Method name must be specified");

        Class<?> targetClass = target.getClass();
        // Looked up by name alone. A null result fails the assertion below, so an unknown name is
        // reported at creation time rather than when an event arrives.
        Method targetMethod = BeanUtils.findMethodWithMinimalParameters(targetClass, methodName);
        Assert.notNull(targetMethod, "No matching method with name " + methodName + " found on " + target.getClass());

        // Lets private controller methods, such as the demo's handlers, be invoked.
        if (!targetMethod.isAccessible()) {
            targetMethod.setAccessible(true);
        }

        // The proxy is defined in the target's class loader, so listenerClass must be visible from
        // it. EventListenerSupport instead uses its own class's loader.
        ClassLoader cl = target.getClass().getClassLoader();

        // A target with no parameters is called with nothing. Any other target receives the
        // listener arguments unchanged, so its parameter list must fit the listener method. For
        // example, actionPerformed(evt) calls action1() but action2(evt).
        boolean skipArguments = targetMethod.getParameterTypes().length == 0;

        ListenerInvoker invoker = new ListenerInvoker(target, targetMethod, skipArguments, listenerMethodName);

        return (T) Proxy.newProxyInstance(cl, new Class<?>[] { listenerClass }, invoker);
    }

    /**
     * One handler per created listener. Its fields are set once in the constructor and never
     * changed.
     */
    private static class ListenerInvoker implements InvocationHandler {

        private Object target;
        private Method targetMethod;
        private boolean skipArguments;
        private String listenerMethodName;

        /**
         * Constructor to create a <code>ListenerInvoker</code>-instance for a special {@link EventListenerSupport}.
         * 
         * @param target
         *            the target where the method will be called on
         * @param targetMethod
         *            the target method that will be called
         * @param skipArguments
         *            if true, the arguments will be skipped when invoking the target method
         * @param listenerMethodName
         *            the name of the special listener method that needs to be called in order to trigger a call to the
         *            target object
         */
        public ListenerInvoker(Object target, Method targetMethod, boolean skipArguments, String listenerMethodName) {
            this.target = target;
            this.targetMethod = targetMethod;
            this.skipArguments = skipArguments;
            this.listenerMethodName = listenerMethodName;
        }

        @Override
        public Object invoke(Object proxy, Method listenerMethod, Object[] args) throws Throwable {

            // toString, hashCode and equals run on the target, so a listener prints and hashes as
            // its controller. EventListenerSupport.remove compares by identity and is not
            // affected.
            if (listenerMethod.getDeclaringClass().getSimpleName().equals("Object")) {
                // we handle toString(), hashCode() and equals() differently
                return ReflectionUtils.invokeMethod(listenerMethod, this.target, args);
            }

            // Returns null, so listener methods with primitive return types would make the proxy
            // throw NullPointerException.
            if ((this.listenerMethodName != null) && (!this.listenerMethodName.equals(listenerMethod.getName()))) {
                // the listener-method needed to be invoked to trigger the target is not the current one -> we do
                // nothing.
                return null;
            }

            // The target's return value goes back to the proxy caller. When dispatched through
            // EventListenerSupport, it is discarded.
            if (this.skipArguments) {
                return ReflectionUtils.invokeMethod(this.targetMethod, this.target);
            } else {
                return ReflectionUtils.invokeMethod(this.targetMethod, this.target, args);
            }
        }

    }
}
