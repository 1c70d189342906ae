package cern.accsoft.commons.util.reflect;

import cern.accsoft.commons.util.Assert;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * MethodInvoker, that performs method invocations on a given {@link ExecutorService}.
 * <p>
 * The advantage of using a {@link ExecutorService} is, that, if a method invocation on one object in the list of
 * targets takes too long to complete, do not prevent all further invocations from a successful execution.
 * <p>
 * The disadvantage is that creating threads is not cheap and can be too expensive if there is a large number of target
 * objects and method invocations are not so expensive.
 * <p>
 * By default, the {@link ExecutorServiceMethodInvoker} uses a cached thread pool.
 * 
 */
public class ExecutorServiceMethodInvoker extends AbstractMethodInvoker {

    /**
     * ExecutorService used for method invocations on the objects.
     */
    private ExecutorService executorService;

    /**
     * Timeout to wait for a single invocation to complete - in milliseconds. If &lt;=0 wait for every invocation to
     * complete, regardless of the time.
     */
    private long methodInvocationTimeout;

    /**
     * Create a new instance with a new cached thread pool and methodInvocationTimeout -1, meaning that the
     * invoker is waiting for all invocations to complete, regardless of the time this takes.
     */
    public ExecutorServiceMethodInvoker() {
        // A cached pool adds threads as needed. A timeout of -1 means every result is awaited
        // without limit.
        this(Executors.newCachedThreadPool(), -1);
    }

    /**
     * Create a new instance, that uses the provided ExecutorService for method invocation execution.
     *
     * @param executor the ExecutorService to use - must be non-null.
     * @param methodInvocationTimeout Timeout to wait for a single invocation to complete - in milliseconds. If 0 or
     *            lower, the method invoker will wait until the invocation has finished, regardless of the time this
     *            takes.
     */
    public ExecutorServiceMethodInvoker(ExecutorService executor, long methodInvocationTimeout) {
        Assert.notNull(executor);
        this.executorService = executor;
        this.methodInvocationTimeout = methodInvocationTimeout;
    }

    public ExecutorService getExecutorService() {
        return executorService;
    }

    public long getMethodInvocationTimeout() {
        return methodInvocationTimeout;
    }

    @Override
    protected Object[] doInvoke(Object[] targets, final Method method, final Object[] args) {
        /*
         * define the calls ..
         */
        List<Future<Object>> futures = new ArrayList<Future<Object>>(targets.length);

        // All calls are submitted before any result is awaited, so the invocations run in parallel
        // and a slow target does not delay the start of the others.
        for (int i = 0; i < targets.length; i++) {
            final Object target = targets[i];
            Future<Object> f = executorService.submit(new Callable<Object>() {

                @Override
                public Object call() {
                    // This runs on a pool thread. Anything the invocation throws is held in the
                    // Future and surfaces in getFutureResult.
                    return ExecutorServiceMethodInvoker.this.invoke(target, method, args);
                }
            });

            futures.add(f);
        }

        /*
         * collect the results (wait for the futures - if they terminate successfully ...)
         */
        long timeout = getMethodInvocationTimeout();
        // Each result goes to the same index as its target, which keeps the order the
        // MethodInvoker contract requires.
        Object[] results = new Object[targets.length];

        // Results are read in submission order, and the timeout applies to each get separately. If
        // tasks run one after another, the total wait can reach the timeout times the number of
        // targets: 3 targets at 100 ms is about 300 ms. The first failure or timeout ends the
        // loop, and the remaining invocations keep running with their results discarded.
        for (int i = 0; i < futures.size(); i++) {
            results[i] = getFutureResult(method, futures.get(i), timeout);
        }

        return results;
    }

    /**
     * Retrieve the result of a parallel invocation.
     *
     * @param method the method that has been invoked
     * @param future the future to asynchronously get the result
     * @param timeout the maximum time to wait - can be 0 or lower, in which case the method waits without timeout.
     * @return the return value of the future
     *
     * @throws IllegalStateException if anything goes wrong during the execution of the future
     */
    private static Object getFutureResult(Method method, Future<Object> future, long timeout) {
        try {
            // A zero or negative timeout means waiting without limit, which matches the default of
            // -1.
            if (timeout <= 0) {
                return future.get();
            } else {
                return future.get(timeout, TimeUnit.MILLISECONDS);
            }
        } catch (InterruptedException e) {
            // The interrupt flag is set again for the caller, and the interruption is the cause.
            Thread.currentThread().interrupt();
            throw new IllegalStateException(
                    "Execution of the method invocation has been interrupted: " + e.getMessage(), e);
        } catch (ExecutionException e) {
            // Runtime exceptions from the invocation are rethrown as they are. Any other cause
            // becomes an IllegalStateException that carries only the cause's message.
            if (e.getCause() instanceof RuntimeException) {
                throw (RuntimeException) e.getCause();
            }
            throw new IllegalStateException(
                    "Unexpected exception thrown by method - " + method + ": " + e.getCause().getMessage());
        } catch (TimeoutException e) {
            // A timeout ends the whole invoke call. The timed-out invocation itself may keep
            // running on its pool thread.
            throw new IllegalStateException(
                    "Execution of the method exceeded configured timeout of " + timeout + "ms");
        }
    }
}
