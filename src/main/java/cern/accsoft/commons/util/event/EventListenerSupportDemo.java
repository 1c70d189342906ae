/*
 * Runs three demos of EventListenerSupport from main, printing to standard output as each listener
 * fires. The first sends one update through supports backed by same-thread, executor-service and
 * Swing-thread invokers. The second adapts private methods of this class into ActionListeners. The
 * third mixes a real listener with generated ones that each forward only one method of a
 * two-method interface.
 */
package cern.accsoft.commons.util.event;

import cern.accsoft.commons.util.reflect.ExecutorServiceMethodInvoker;
import cern.accsoft.commons.util.reflect.SwingThreadMethodInvoker;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.EventListener;

public class EventListenerSupportDemo {

    /**
     * Implements both demo interfaces and prints its name with the current thread name, which
     * shows the thread each invoker delivers on.
     */
    public class MyListenerImpl implements MyListener, ParameterValueListener {

        final String name;

        public MyListenerImpl(String name) {
            this.name = name;
        }

        @Override
        public void sendUpdate(long arg) {
            System.out.println(this.name + ".sendUpdate: thread=" + Thread.currentThread().getName() + ", value="
                    + arg);
        }

        @Override
        public void exceptionOccured(String msg, Exception e) {
            System.out.println(this.name + ".exceptionOccured: thread=" + Thread.currentThread().getName() + ", exc="
                    + e);
        }

        @Override
        public void valueReceived(String value) {
            System.out.println(this.name + ".valueReceived: thread=" + Thread.currentThread().getName() + ", value="
                    + value);
        }

    }

    interface ParameterValueListener {

        /**
         * Is called when a new value of the model is available.
         * 
         * @param newValue
         *            The new value that has been received.
         */
        public abstract void valueReceived(String newValue);

        /**
         * Called when an exception occurs asynchronously (i.e. during receiving new values).
         * 
         * @param description
         *            A short description of what happend.
         * @param exception
         *            Contains details about the exception occured.
         */
        public abstract void exceptionOccured(String description, Exception exception);

    }

    interface MyListener extends EventListener {

        public void sendUpdate(long update);

    }

    private void demoEventListenerSupport() {

        EventListenerSupport<MyListener> support0 = new EventListenerSupport<>(MyListener.class);
        support0.add(new MyListenerImpl("l1"));
        support0.add(new MyListenerImpl("l2"));
        // Nothing else references l3, so with only a weak reference it may be collected and
        // skipped before the dispatcher runs.
        support0.addWeakly(new MyListenerImpl("l3"));
        support0.getDispatcher().sendUpdate(1L);

        // Same registrations as support0, but delivery goes through the executor-service invoker;
        // the printed thread name shows where each listener ran.
        EventListenerSupport<MyListener> support1 = new EventListenerSupport<>(MyListener.class,
                new ExecutorServiceMethodInvoker());
        support1.add(new MyListenerImpl("l4"));
        support1.add(new MyListenerImpl("l5"));
        support1.addWeakly(new MyListenerImpl("l6"));
        support1.getDispatcher().sendUpdate(2L);

        // Reuses the names l4 to l6, so this output differs from support1's mainly in the thread
        // name.
        EventListenerSupport<MyListener> support2 = new EventListenerSupport<>(MyListener.class,
                new SwingThreadMethodInvoker());
        support2.add(new MyListenerImpl("l4"));
        support2.add(new MyListenerImpl("l5"));
        support2.addWeakly(new MyListenerImpl("l6"));
        support2.getDispatcher().sendUpdate(3L);

    }

    private void demoEventListeners() {
        EventListenerSupport<ActionListener> support = new EventListenerSupport<>(ActionListener.class);
        // action1 has no parameters, so its adapter drops the ActionEvent; action2 takes one and
        // receives it.
        support.add(EventListeners.actionListener(this, "action1"));
        support.add(EventListeners.actionListener(this, "action2"));
        support.getDispatcher().actionPerformed(new ActionEvent(this, 0, "myAction"));
    }

    @SuppressWarnings("unused")
    private void action1() {
        System.out.println("action1 executed");
    }

    @SuppressWarnings("unused")
    private void action2(ActionEvent evt) {
        System.out.println("action2 executed: " + evt);
    }

    @SuppressWarnings("unused")
    private void action3(ActionEvent evt, int i) {
        System.out.println("action3 executed: " + evt);
    }

    private void demoPVL() {
        EventListenerSupport<ParameterValueListener> support = new EventListenerSupport<>(ParameterValueListener.class);
        support.add(new MyListenerImpl("pvl1"));
        // Giving a listener method name makes this adapter react only to valueReceived and return
        // null for exceptionOccured.
        support.add(EventListeners.create(ParameterValueListener.class, this, "valueReceived", "valueReceived"));
        support.add(EventListeners.create(ParameterValueListener.class, this, "exceptionOccured", "exceptionOccured"));
        // Two separate adapters for the same target method are added, so the exceptionOccured
        // dispatch below prints from both.
        support.add(EventListeners.create(ParameterValueListener.class, this, "exceptionOccured", "exceptionOccured"));

        // Reaches pvl1 and the valueReceived adapter; the two exception adapters return without
        // calling anything.
        support.getDispatcher().valueReceived("value1");
        support.getDispatcher().exceptionOccured("MyException1", new Exception("myExc1"));

    }

    /**
     * Non-public targets still work because create makes the found method accessible.
     */
    protected void valueReceived(String value) {
        System.out.println("valueReceived: " + value);
    }

    @SuppressWarnings("unused")
    private void exceptionOccured(String msg, Exception e) {
        System.out.println("exceptionOccured: " + e);
    }

    public void updateListeners() {
        System.currentTimeMillis();
    }

    /**
     * Runs the three demos in order on the calling thread.
     */
    public static void main(String[] args) {
        EventListenerSupportDemo demo = new EventListenerSupportDemo();
        demo.demoEventListenerSupport();
        demo.demoEventListeners();
        demo.demoPVL();
    }

}
