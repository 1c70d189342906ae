/*
 * Keeps a concurrent set of listeners and delivers each event to every listener as its own task on
 * a dispatch executor, so a subclass calling notifyListeners is not held up by listener work. The
 * default executor has one thread, so deliveries run one after another. An exception from a
 * listener is logged and does not stop the remaining deliveries.
 */
package cern.accsoft.commons.util.trigger.impl;

import cern.accsoft.commons.util.concurrent.DefaultThreadFactory;
import cern.accsoft.commons.util.trigger.Trigger;
import cern.accsoft.commons.util.trigger.TriggerEvent;
import cern.accsoft.commons.util.trigger.TriggerListener;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractTrigger<E extends TriggerEvent> implements Trigger<E> {
	
	protected final Logger logger = LoggerFactory.getLogger(getClass());
	
	/**
	 * Backed by ConcurrentHashMap, so listeners may be added or removed while notifyListeners
	 * iterates; adding an equal listener twice keeps one entry.
	 */
	private final Set<TriggerListener<E>> triggerListeners = Collections.newSetFromMap(new ConcurrentHashMap<>());
	
	private Executor dispatchExecutor = Executors.newSingleThreadExecutor(
		new DefaultThreadFactory(getClass().getSimpleName() + ".DispatchExecutorThread-", true));
	
	@Override
	public void setTriggerListeners(Collection<? extends TriggerListener<E>> triggerListeners) {
		this.triggerListeners.clear();
		this.triggerListeners.addAll(triggerListeners);
	}
	
	@Override
	public void addTriggerListener(TriggerListener<E> listener) {
		triggerListeners.add(listener);
	}
	
	@Override
	public void removeTriggerListener(TriggerListener<E> listener) {
		triggerListeners.remove(listener);
	}

	public void setDispatchExecutor(final Executor dispatchExecutor) {
		this.dispatchExecutor = dispatchExecutor;
	}
	
	protected final void notifyListeners(E triggerEvent) {
		triggerListeners.forEach(listener -> notifyListener(listener, triggerEvent));
	}

	private void notifyListener(TriggerListener<E> listener, E triggerEvent) {
		// Each listener gets its own task, so with the single-threaded default a slow listener
		// delays every delivery queued behind it.
		dispatchExecutor.execute(() -> {
			try {
				listener.onTriggerEvent(triggerEvent);
			} catch (Exception exception) {
				logger.error("Failed to dispatch trigger event", exception);
			}
		});
	}

}
