/*
 * Declares one check per executor submission method, each taking the same arguments as the method
 * named in its @see tag. Every default body is empty, so an implementation overrides only the
 * checks it needs and inherits no-ops for the rest. As every method returns void, a check can
 * signal a problem only by throwing. Delays, periods and timeouts arrive with their TimeUnit, so a
 * check comparing them must convert units itself.
 */
package cern.accsoft.commons.util.executor;

import java.util.Collection;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/**
 * Because every method has a default, an empty anonymous implementation, as built in
 * ContextDefinition, is already a complete validator that passes tasks, delays and timeouts
 * through unchecked.
 */
public interface ExecutionValidator {
    /**
     * @see ScheduledExecutorService#schedule(Runnable, long, TimeUnit)
     */
    default void validateSchedule(Runnable command, long delay, TimeUnit unit) {}
    
    /**
     * @see ScheduledExecutorService#schedule(Callable, long, TimeUnit)
     */
    default <V> void validateSchedule(Callable<V> callable, long delay, TimeUnit unit) {}
    
    /**
     * @see ScheduledExecutorService#scheduleAtFixedRate(Runnable, long, long, TimeUnit)
     */
    default void validateScheduleAtFixedRate(Runnable command, long initialDelay, long period, TimeUnit unit) {}
    
    /**
     * @see ScheduledExecutorService#scheduleWithFixedDelay(Runnable, long, long, TimeUnit) 
     */
    default void validateScheduleWithFixedDelay(Runnable command, long initialDelay, long delay, TimeUnit unit) {}

    /**
     * @see ExecutorService#submit(Callable) 
     */
    default <T> void validateSubmit(Callable<T> task) {}
    
    /**
     * @see ExecutorService#submit(Runnable, Object) 
     */
    default <T> void validateSubmit(Runnable task, T result) {}
    
    /**
     * @see ExecutorService#submit(Runnable) 
     */
    default void validateSubmit(Runnable task) {}
    
    /**
     * @see ExecutorService#invokeAll(Collection)
     */
    default <T> void validateInvokeAll(Collection<? extends Callable<T>> tasks) {}
    
    /**
     * @see ExecutorService#invokeAll(Collection, long, TimeUnit)
     */
    default <T> void validateInvokeAll(Collection<? extends Callable<T>> tasks, long timeout, TimeUnit unit) {}
    
    /**
     * @see ExecutorService#invokeAny(Collection) 
     */
    default <T> void validateInvokeAny(Collection<? extends Callable<T>> tasks) {}
    
    /**
     * @see ExecutorService#invokeAny(Collection, long, TimeUnit) 
     */
    default <T> void validateInvokeAny(Collection<? extends Callable<T>> tasks, long timeout, TimeUnit unit) {}
    
    /**
     * @see Executor#execute(Runnable)
     */
    default void validateExecute(Runnable command) {}
}
