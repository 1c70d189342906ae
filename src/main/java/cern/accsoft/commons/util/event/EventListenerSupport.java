package cern.accsoft.commons.util.event;

import cern.accsoft.commons.util.Assert;
import cern.accsoft.commons.util.reflect.MethodInvoker;
import cern.accsoft.commons.util.reflect.SameThreadMethodInvoker;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * The {@code EventListenerSupport} class is a helper class to support the registration of event listeners and the event
 * distribution. A listener is an arbitrary object that implements an arbitrary interface. The {@code EventListener}
 * class ensures that an event is in each case delivered to all listeners of an interface.
 * 
 * <p>
 * No distinction is made between &quot;normal&quot; and weak registered listeners. Weak listeners are entered in a list
 * via a {@code WeakReference} object. These listeners can easily be removed by the garbage collector, which saves the
 * programmer from unnecessary removeXXXListener() calls. Normal listeners which are registered for a long time or
 * forever, these listeners must be logged out explicitly by a removeXXXListener() call.
 * 
 * <p>
 * The notification behavior depends on the {@link MethodInvoker} given at instanciation time. The default implemenation
 * will notify all listeners in the same thread.
 * 
 * <p>
 * For further information on how to use this class, see the examples contained in the class {@code
 * EventListenerSupportDemo}.
 * 
 * @see EventListenerSupportDemo
 * 
 * @param <T>
 *            the type of the listener interface
 */
public class EventListenerSupport<T> {

    /**
     * Entries in registration order. Duplicates are kept, and a listener added twice is notified
     * twice. Entries for collected weak listeners stay here until remove or getListeners drops
     * them.
     */
    private final List<ListenerRef> pcls = new LinkedList<>();
    private final T proxy;
    private final MethodInvoker listenerInvoker;

    /**
     * Constructor to create a <code>EventListenerSupport</code> instance.
     * 
     * @param listenerClass
     *            the type of the listener interface
     */
    public EventListenerSupport(Class<T> listenerClass) {
        this(listenerClass, new SameThreadMethodInvoker());
    }

    /**
     * Constructor to create a <code>EventListenerSupport</code> instance.
     * 
     * @param listenerClass
     *            the type of the listener interface
     * @param listenerInvoker
     *            the {@link MethodInvoker} that is responsible for invoking the listener
     */
    public EventListenerSupport(Class<T> listenerClass, MethodInvoker listenerInvoker) {
        // Proxy.newProxyInstance below throws IllegalArgumentException unless listenerClass is an
        // interface visible from this class's loader.
        Assert.notNull(listenerClass, "Listener type must be non-null");
        Assert.notNull(listenerInvoker, "Listener invoker must be non-null");

        // create the InvocationHandler that will act as a Proxy for the listener-interface
        this.proxy = (T) Proxy.newProxyInstance(EventListenerSupport.class.getClassLoader(),
                new Class[] { listenerClass }, new ListenerInvokerProxy());

        this.listenerInvoker = listenerInvoker;
    }

    /**
     * Creates a new instance of <code>EventListenerSupport</code> notifying the listeners in the calling thread.
     * 
     * @param listenerClass
     *            the type of the listener interface
     * @return the new EventListenerSupport
     */
    public static <T> EventListenerSupport<T> newInstance(Class<T> listenerClass) {
        return new EventListenerSupport<>(listenerClass);
    }

    /**
     * @return the {@link MethodInvoker} that is responsible for delegating the listener methods. The returned instance
     *         is the same that was passed during construction time.
     */
    public MethodInvoker getListenerInvoker() {
        return this.listenerInvoker;
    }

    /**
     * Returns the dispatcher that can be used to send events to the registered listeners.
     * 
     * @return dispatcher to push out events to all registered listeners
     */
    public T getDispatcher() {
        // Always the same proxy. Every call on it, including the Object methods the proxy
        // forwards, goes to the current listeners and returns null. A listener method with a
        // primitive return type therefore makes the proxy throw NullPointerException.
        return this.proxy;
    }

    /**
     * Add an event listener of type T. The code will not attempt to suppress duplicates of event listeners (that is to
     * say, the method will only ensure the listener is added once at call time). The listener will be held by a hard
     * reference.
     * 
     * @param listener
     *            listener to receive events additionally
     */
    public void add(T listener) {
        addListenerInternal(listener, false, null);
    }

    /**
     * Adds the list of listeners of type T to the list of existing listeners.The code will not attempt to suppress
     * duplicates of event listeners (that is to say, the method will only ensure the listener is added once at call
     * time).
     * 
     * @param listeners
     *            list of listeners to receive events additionally
     */
    public void addAll(Collection<T> listeners) {
        for (T listener : listeners) {
            add(listener);
        }
    }

    /**
     * Add an event listener of type T. The code will not attempt to suppress duplicates of event listeners (that is to
     * say, the method will only ensure the listener is added once at call time). The listener will be held by a weak
     * reference.
     * 
     * @param listener
     *            listener to receive events additionally
     */
    public void addWeakly(T listener) {
        addListenerInternal(listener, true, null);
    }

    /**
     * Adds the list of listeners of type T to the list of existing listeners.The code will not attempt to suppress
     * duplicates of event listeners (that is to say, the method will only ensure the listener is added once at call
     * time). The listeners will be held by weak references.
     * 
     * @param listeners
     *            list of listeners to receive events additionally
     */
    public void addAllWeakly(Collection<T> listeners) {
        for (T listener : listeners) {
            addWeakly(listener);
        }
    }

    /**
     * Package-private so SyncEventListenerSupport can synchronize every add path in one place. All
     * callers here pass a null queue. Null listeners are rejected. The same listener may be held
     * both strongly and weakly.
     */
    void addListenerInternal(T listener, boolean weak, ReferenceQueue<T> refQueue) {
        Assert.notNull(listener, "The listener must be non-null");

        this.pcls.add(weak ? new WeakRef(listener, refQueue) : new StrongRef(listener));
    }

    /**
     * Removes given listener from the instance
     * 
     * @param listener
     *            listener to be removed
     */
    public void remove(T listener) {
        // Matches by identity, not equals, and removes every entry for this listener. Collected
        // weak entries are dropped in the same pass.
        Iterator<ListenerRef> i = this.pcls.iterator();
        while (i.hasNext()) {
            ListenerRef ref = i.next();
            T refListener = ref.get();
            if ((refListener == null) || (refListener == listener)) {
                i.remove();
            }
        }
    }

    /**
     * Removes listeners from the instance
     * 
     * @param listeners
     *            list of listeners to be removed. The removal will be done in the order that is returned by
     *            {@link Collection#iterator()}.
     */
    public void removeAll(Collection<T> listeners) {
        for (T listener : listeners) {
            remove(listener);
        }
    }

    /**
     * Removes all listeners from the instance
     */
    public void clear() {
        this.pcls.clear();
    }

    /**
     * Returns a snapshot of the live listeners in registration order and purges collected weak
     * entries as a side effect. While the result is held, weak listeners in it cannot be
     * collected.
     */
    public List<T> getListeners() {
        List<T> result = new LinkedList<>();
        Iterator<ListenerRef> i = this.pcls.iterator();
        while (i.hasNext()) {
            ListenerRef ref = i.next();
            T refListener = ref.get();
            if (refListener == null) {
                i.remove();
            } else {
                result.add(refListener);
            }
        }
        return result;

    }

    /**
     * A java.lang.reflect.InvocationHandler which handles entire parameter list (i.e., a listener's event
     * distributor).
     */
    private class ListenerInvokerProxy implements InvocationHandler {

        /**
         * Invoked when any method on the listener (i.e. our implementation of the listener interface) is called.
         * 
         * @param proxy
         *            the object on which the method was called (i.e. our implementation of the listener interface)
         * @param method
         *            the method which was called
         * @param args
         *            the arguments
         * @throws Throwable
         *             if something went wrong
         * @return always <code>null</code>
         */
        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            // Needed when the listener interface is not public, as in the demo, so the invoker can
            // call the method reflectively.
            if (!method.isAccessible()) {
                method.setAccessible(true);
            }
            // Dispatch works on a snapshot, so listeners added or removed while it runs do not
            // change this round. This also avoids ConcurrentModificationException on the list.
            EventListenerSupport.this.listenerInvoker.invoke(EventListenerSupport.this.getListeners().toArray(),
                    method, args);
            return null;
        }

    }

    /**
     * Gives strong and weak entries one view. get returns null only after a weak listener has been
     * collected.
     */
    abstract class ListenerRef {
        abstract T get();
    }

    class WeakRef extends ListenerRef {
        WeakReference<T> ref;

        WeakRef(T listener, ReferenceQueue<T> queue) {
            this.ref = new WeakReference<>(listener, queue);
        }

        @Override
        T get() {
            return this.ref.get();
        }
    }

    class StrongRef extends ListenerRef {
        T listener;

        StrongRef(T listener) {
            this.listener = listener;
        }

        @Override
        T get() {
            return this.listener;
        }
    }

}
