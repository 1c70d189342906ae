package cern.accsoft.commons.util.executor;

import cern.accsoft.commons.util.Assert;
import cern.accsoft.commons.util.concurrent.DefaultThreadFactory;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Factory for executors that run validators before each submission and wrap every task with fresh
 * context forwarders built from the given definitions.
 * <p>
 * Utility class for creation of context-aware executors
 * (so that you end up using {@link ContextAwareExecutors#newScheduledThreadPool(int) one of methods
 * from this class} instead of {@link Executors#newScheduledThreadPool(int) one of methods from class Executors}.
 */
public class ContextAwareExecutors {

	/**
	 * Shared by every executor this instance creates; each definition yields a new forwarder and
	 * validator per task.
	 */
	private final List<ContextDefinition> contextDefinitions;

	private ContextAwareExecutors(List<ContextDefinition> contextDefinitions) {
		Assert.argNotNull(contextDefinitions, "contextDefinitions");
		this.contextDefinitions = contextDefinitions;
	}

	/**
	 * Creates a {@link ContextAwareExecutors} instance set with the provided contexts.
	 * @param contextDefinitions the contexts
	 * @return the executors
	 */
	public static ContextAwareExecutors withContexts(ContextDefinition... contextDefinitions) {
		// Arrays.asList gives a fixed-size view backed by the caller's array, not a copy. An empty
		// array gives executors that forward nothing and validate nothing.
		return new ContextAwareExecutors(Arrays.asList(contextDefinitions));
	}

	/**
	 * @see java.util.concurrent.Executors#newFixedThreadPool(int)
	 * @param nThreads the number of threads in the pool
	 * @return the newly created thread pool
	 */
	public ExecutorService newFixedThreadPool(int nThreads) {
		return newFixedThreadPool(nThreads, new DefaultThreadFactory("ContextFixedExecutor-thread-"));
	}

	/**
	 * @see java.util.concurrent.Executors#newFixedThreadPool(int, ThreadFactory)
	 * @param nThreads the number of threads in the pool
	 * @param threadFactory the factory to use when creating new threads
	 * @return the newly created thread pool
	 */
	public ExecutorService newFixedThreadPool(int nThreads, ThreadFactory threadFactory) {
		ExecutorService executorService = Executors.newFixedThreadPool(nThreads, threadFactory);
		return new ContextAwareExecutor(executorService);
	}

	/**
	 * @see java.util.concurrent.Executors#newCachedThreadPool()
	 * @return the newly created thread pool
	 */
	public ExecutorService newCachedThreadPool() {
		return newCachedThreadPool(new DefaultThreadFactory("ContextCachedExecutor-thread-"));
	}

	/**
	 * @see java.util.concurrent.Executors#newCachedThreadPool(ThreadFactory)
	 * @param threadFactory the factory to use when creating new threads
	 * @return the newly created thread pool
	 */
	public ExecutorService newCachedThreadPool(ThreadFactory threadFactory) {
		ExecutorService executorService = Executors.newCachedThreadPool(threadFactory);
		return new ContextAwareExecutor(executorService);
	}

	/**
	 * @see java.util.concurrent.Executors#newScheduledThreadPool(int)
	 * @param nThreads the number of threads in the pool
	 * @return the newly created scheduled thread pool
	 */
	public ScheduledExecutorService newScheduledThreadPool(int nThreads) {
		return newScheduledThreadPool(nThreads, new DefaultThreadFactory("ContextScheduledExecutor-thread-"));
	}

	/**
	 * @see java.util.concurrent.Executors#newScheduledThreadPool(int, ThreadFactory)
	 * @param nThreads the number of threads in the pool
	 * @param threadFactory the factory to use when creating new threads
	 * @return the newly created scheduled thread pool
	 */
	public ScheduledExecutorService newScheduledThreadPool(int nThreads, ThreadFactory threadFactory) {
		ScheduledExecutorService executorService = Executors.newScheduledThreadPool(nThreads, threadFactory);
		return new ScheduledContextAwareExecutor(executorService);
	}

	/**
	 * @see java.util.concurrent.Executors#newSingleThreadScheduledExecutor()
	 * @return the newly created scheduled executor
	 */
	public ScheduledExecutorService newSingleThreadScheduledExecutor() {
		// This overload uses the Executors default thread factory, unlike the other no-factory
		// overloads, which name threads with DefaultThreadFactory.
		ScheduledExecutorService executorService = Executors.newSingleThreadScheduledExecutor();
		return new ScheduledContextAwareExecutor(executorService);
	}

	/**
	 * @see java.util.concurrent.Executors#newSingleThreadScheduledExecutor(ThreadFactory)
	 * @param threadFactory  the factory to use when creating new threads
	 * @return a newly created scheduled executor
	 */
	public ScheduledExecutorService newSingleThreadScheduledExecutor(ThreadFactory threadFactory) {
		ScheduledExecutorService executorService = Executors.newSingleThreadScheduledExecutor(threadFactory);
		return new ScheduledContextAwareExecutor(executorService);
	}

	/**
	 * Forwarders are made here, on the submitting thread, so a supplier can capture that thread's
	 * state before the task runs on a worker.
	 */
	private Runnable wrapRunnable(Runnable command) {
		// Forwarders are created on the submitting thread at submission time, giving each task its
		// own list that no other task shares.
		List<ContextForwarder> contextForwarders = getContextForwardersList();
		return new RunnableWrapper(command, contextForwarders);
	}

	/**
	 * A new list of new forwarders per task, so forwarders are never shared between tasks. List
	 * order follows contextDefinitions, which fixes the order of setting and, reversed, of
	 * clearing.
	 */
	private List<ContextForwarder> getContextForwardersList() {
		return contextDefinitions.stream()
				.map(ContextDefinition::newContextForwarder)
				.collect(Collectors.toList());
	}

	private <T> Callable<T> wrapCallable(Callable<T> task) {
		List<ContextForwarder> contextForwarders = getContextForwardersList();
		return new CallableWrapper<>(task, contextForwarders);
	}

	/**
	 * The stream is lazy and builds new validators on every call, so nothing is created until
	 * forEach runs. Validators are consulted in definition order. The first one that throws stops
	 * the call before anything is wrapped or submitted.
	 */
	private Stream<ExecutionValidator> getExecutionValidatorStream() {
		return contextDefinitions.stream()
				.map(ContextDefinition::newExecutionValidator);
	}

	/**
	 * Inner, not static, so wrapping uses the enclosing contextDefinitions. Every task entry point
	 * validates first, then wraps, then delegates; lifecycle methods delegate unchanged.
	 */
	private class ContextAwareExecutor implements ExecutorService {

		private final ExecutorService executorService;

		private ContextAwareExecutor(ExecutorService executorService) {
			this.executorService = executorService;
		}

		@Override
		public void execute(Runnable command) {
			// Validation happens before wrapping and queuing, so a validator that throws stops the
			// task from being submitted at all, and a rejected command never creates forwarders.
			getExecutionValidatorStream().forEach(v -> v.validateExecute(command));
			Runnable wrapped = wrapRunnable(command);
			executorService.execute(wrapped);
		}

		@Override
		public void shutdown() {
			executorService.shutdown();
		}

		@Override
		public List<Runnable> shutdownNow() {
			// The returned list holds the wrapped runnables, not the ones callers passed in.
			return executorService.shutdownNow();
		}

		@Override
		public boolean isShutdown() {
			return executorService.isShutdown();
		}

		@Override
		public boolean isTerminated() {
			return executorService.isTerminated();
		}

		@Override
		public boolean awaitTermination(long timeout, TimeUnit unit) throws InterruptedException {
			return executorService.awaitTermination(timeout, unit);
		}

		@Override
		public <T> Future<T> submit(Callable<T> task) {
			getExecutionValidatorStream().forEach(v -> v.validateSubmit(task));
			Callable<T> wrapped = wrapCallable(task);
			return executorService.submit(wrapped);
		}

		@Override
		public <T> Future<T> submit(Runnable task, T result) {
			getExecutionValidatorStream().forEach(v -> v.validateSubmit(task, result));
			Runnable wrapped = wrapRunnable(task);
			return executorService.submit(wrapped, result);
		}

		@Override
		public Future<?> submit(Runnable task) {
			getExecutionValidatorStream().forEach(v -> v.validateSubmit(task));
			Runnable wrapped = wrapRunnable(task);
			return executorService.submit(wrapped);
		}

		@Override
		public <T> List<Future<T>> invokeAll(Collection<? extends Callable<T>> tasks) throws InterruptedException {
			getExecutionValidatorStream().forEach(v -> v.validateInvokeAll(tasks));
			// Wrapping keeps the collection's iteration order, so the returned futures still line
			// up with the caller's tasks.
			Collection<? extends Callable<T>> wrappedTasks = wrapTaskCollection(tasks);
			return executorService.invokeAll(wrappedTasks);
		}

		@Override
		public <T> List<Future<T>> invokeAll(Collection<? extends Callable<T>> tasks, long timeout, TimeUnit unit)
				throws InterruptedException {
			getExecutionValidatorStream().forEach(v -> v.validateInvokeAll(tasks, timeout, unit));
			Collection<? extends Callable<T>> wrappedTasks = wrapTaskCollection(tasks);
			return executorService.invokeAll(wrappedTasks, timeout, unit);
		}

		@Override
		public <T> T invokeAny(Collection<? extends Callable<T>> tasks)
				throws InterruptedException, ExecutionException {
			getExecutionValidatorStream().forEach(v -> v.validateInvokeAny(tasks));
			// Every task gets its own forwarders even though only one result is returned.
			Collection<? extends Callable<T>> wrappedTasks = wrapTaskCollection(tasks);
			return executorService.invokeAny(wrappedTasks);
		}

		@Override
		public <T> T invokeAny(Collection<? extends Callable<T>> tasks, long timeout, TimeUnit unit)
				throws InterruptedException,
				ExecutionException, TimeoutException {

			getExecutionValidatorStream().forEach(v -> v.validateInvokeAny(tasks, timeout, unit));
			Collection<? extends Callable<T>> wrappedTasks = wrapTaskCollection(tasks);
			return executorService.invokeAny(wrappedTasks, timeout, unit);
		}

		/**
		 * An empty collection yields an empty list, which the delegate then handles as it would
		 * the original.
		 */
		private <T> Collection<? extends Callable<T>> wrapTaskCollection(Collection<? extends Callable<T>> tasks) {
			return tasks.stream()
					.map(t -> wrapCallable(t))
					.collect(Collectors.toList());
		}

	}

	/**
	 * Only the scheduling methods are added here; execute, submit, invoke and shutdown come from
	 * ContextAwareExecutor and go through its validation and wrapping.
	 */
	private class ScheduledContextAwareExecutor extends ContextAwareExecutor implements ScheduledExecutorService {

		/**
		 * This is the same instance passed to super, kept again under its scheduled type.
		 */
		private final ScheduledExecutorService executorService;

		private ScheduledContextAwareExecutor(ScheduledExecutorService executorService) {
			super(executorService);
			this.executorService = executorService;
		}

		@Override
		public ScheduledFuture<?> schedule(Runnable command, long delay, TimeUnit unit) {
			getExecutionValidatorStream().forEach(v -> v.validateSchedule(command, delay, unit));
			Runnable wrapped = wrapRunnable(command);
			return executorService.schedule(wrapped, delay, unit);
		}

		@Override
		public <V> ScheduledFuture<V> schedule(Callable<V> task, long delay, TimeUnit unit) {
			getExecutionValidatorStream().forEach(v -> v.validateSchedule(task, delay, unit));
			Callable<V> wrapped = wrapCallable(task);
			return executorService.schedule(wrapped, delay, unit);
		}

		@Override
		public ScheduledFuture<?> scheduleAtFixedRate(Runnable command, long initialDelay, long period, TimeUnit unit) {
			// The command is wrapped once, so every periodic run reuses the same forwarder list;
			// each run sets and clears them again.
			getExecutionValidatorStream().forEach(v -> v.validateScheduleAtFixedRate(command, initialDelay, period,
					unit));
			Runnable wrapped = wrapRunnable(command);
			return executorService.scheduleAtFixedRate(wrapped, initialDelay, period, unit);
		}

		@Override
		public ScheduledFuture<?> scheduleWithFixedDelay(Runnable command, long initialDelay, long delay, TimeUnit unit) {
			// Same as the fixed-rate case: one wrapper and one forwarder list serve every
			// repetition.
			getExecutionValidatorStream().forEach(v -> v.validateScheduleWithFixedDelay(command, initialDelay, delay,
					unit));
			Runnable wrapped = wrapRunnable(command);
			return executorService.scheduleWithFixedDelay(wrapped, initialDelay, delay, unit);
		}

	}
}
