package cern.accsoft.commons.util.reflect;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.swing.SwingUtilities;

/**
 * MethodInvoker, that performs all method invocations, one after the other, on the Swing event dispatch thread. The
 * calling thread waits until all of them have completed.
 * <p>
 * This is useful for listeners that update Swing components, which must only be touched from the event dispatch
 * thread.
 */
public class SwingThreadMethodInvoker extends AbstractMethodInvoker {

    @Override
    protected Object[] doInvoke(final Object[] targets, final Method method, final Object[] args) {
        final Object[] results = new Object[targets.length];
        Runnable invocations = new Runnable() {

            @Override
            public void run() {
                for (int i = 0; i < targets.length; i++) {
                    results[i] = SwingThreadMethodInvoker.this.invoke(targets[i], method, args);
                }
            }
        };

        if (SwingUtilities.isEventDispatchThread()) {
            invocations.run();
            return results;
        }
        try {
            SwingUtilities.invokeAndWait(invocations);
        } catch (InterruptedException e) {
            throw new IllegalStateException(
                    "Execution of the method invocation has been interrupted: " + e.getMessage());
        } catch (InvocationTargetException e) {
            // Runtime exceptions and errors from the invocation are rethrown as they are.
            if (e.getCause() instanceof RuntimeException) {
                throw (RuntimeException) e.getCause();
            }
            if (e.getCause() instanceof Error) {
                throw (Error) e.getCause();
            }
            throw new IllegalStateException(
                    "Unexpected exception thrown by method - " + method + ": " + e.getCause().getMessage());
        }
        return results;
    }
}
