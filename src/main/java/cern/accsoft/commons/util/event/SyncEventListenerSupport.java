package cern.accsoft.commons.util.event;

import cern.accsoft.commons.util.reflect.MethodInvoker;

import java.lang.ref.ReferenceQueue;
import java.util.List;

/**
 * This class is an overriden version of the {@link EventListenerSupport} that synchronizes the methods "addListener",
 * "getListeners", "remove" and "clear" for convenience.
 * 
 * @param <T>
 *            the type of the listener interface
 */
public class SyncEventListenerSupport<T> extends EventListenerSupport<T> {

    public SyncEventListenerSupport(Class<T> listenerClass) {
        super(listenerClass);
    }

    public SyncEventListenerSupport(Class<T> listenerClass, MethodInvoker listenerInvoker) {
        super(listenerClass, listenerInvoker);
    }

    /**
     * Creates a new instance of <code>SyncEventListenerSupport</code> notifying the listeners in the calling thread.
     * 
     * @param listenerClass
     *            the type of the listener interface
     * @return the new EventListenerSupport
     */
    public static <T> SyncEventListenerSupport<T> newInstance(Class<T> listenerClass) {
        return new SyncEventListenerSupport<>(listenerClass);
    }

    /**
     * Covers add, addWeakly and their collection forms. addAll and addAllWeakly lock once per
     * element, so they are not atomic as a whole.
     */
    @Override
    synchronized void addListenerInternal(T listener, boolean weak, ReferenceQueue<T> refQueue) {
        super.addListenerInternal(listener, weak, refQueue);
    }

    @Override
    public synchronized List<T> getListeners() {
        return super.getListeners();
    }

    @Override
    public synchronized void remove(T listener) {
        // removeAll locks once per element, not once for the whole collection.
        super.remove(listener);
    }

    @Override
    public synchronized void clear() {
        super.clear();
    }

}
