/*
 * Checks three invokers that call one reflective method on each element of a target array and
 * return the results in target order: on the calling thread, through an executor pool, and on the
 * Swing event thread. Target.greet reports which thread it ran on, sleeps a per-target delay so
 * pooled calls finish out of order, and throws when its name is null, which drives the failure and
 * timeout tests.
 */
package cern.accsoft.commons.util.reflect;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.Executors;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

class MethodInvokersTest {

    public static class Target {
        private final String name;
        private final long delayMs;

        Target(String name, long delayMs) {
            this.name = name;
            this.delayMs = delayMs;
        }

        public String greet(String greeting) throws InterruptedException {
            // The delays 30, 0 and 10 ms make pooled calls finish in the order b, c, a, yet
            // results must follow the array.
            Thread.sleep(delayMs);
            if (name == null) {
                throw new IllegalStateException("no name");
            }
            // The suffix shows whether the call ran on the Swing event thread.
            return greeting + " " + name + " on " + (SwingUtilities.isEventDispatchThread() ? "edt" : "other");
        }
    }

    private static final Method GREET;

    static {
        try {
            // Looked up once; a missing method fails class initialisation.
            GREET = Target.class.getMethod("greet", String.class);
        } catch (NoSuchMethodException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    private static final Object[] TARGETS = { new Target("a", 30), new Target("b", 0), new Target("c", 10) };

    @Test
    void everyInvokerReturnsResultsInTargetOrder() {
        // "other" shows both the same-thread and the pool invokers run off the event thread.
        assertArrayEquals(new Object[] { "hi a on other", "hi b on other", "hi c on other" },
                new SameThreadMethodInvoker().invoke(TARGETS, GREET, new Object[] { "hi" }));
        assertArrayEquals(new Object[] { "hi a on other", "hi b on other", "hi c on other" },
                new ExecutorServiceMethodInvoker().invoke(TARGETS, GREET, new Object[] { "hi" }));
        // Every call of the Swing invoker runs on the event thread.
        assertArrayEquals(new Object[] { "hi a on edt", "hi b on edt", "hi c on edt" },
                new SwingThreadMethodInvoker().invoke(TARGETS, GREET, new Object[] { "hi" }));
    }

    @Test
    void failingTargetEitherStopsTheCallOrIsSkipped() {
        Object[] targets = { new Target("a", 0), new Target(null, 0), new Target("c", 0) };
        Object[] args = { "hi" };

        // With true, the failing target's slot is null and the remaining targets still run.
        assertArrayEquals(new Object[] { "hi a on other", null, "hi c on other" },
                new SameThreadMethodInvoker(true).invoke(targets, GREET, args));
        // By default the target's exception surfaces as the original IllegalStateException, not
        // wrapped.
        for (MethodInvoker invoker : List.of(new SameThreadMethodInvoker(), new ExecutorServiceMethodInvoker(),
                new SwingThreadMethodInvoker())) {
            IllegalStateException e = assertThrows(IllegalStateException.class,
                    () -> invoker.invoke(targets, GREET, args));
            assertEquals("no name", e.getMessage());
        }
        // Null targets or a null method are rejected with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> new SameThreadMethodInvoker().invoke(null, GREET, args));
        assertThrows(IllegalArgumentException.class, () -> new SwingThreadMethodInvoker().invoke(targets, null, args));
    }

    @Test
    void poolInvokerGivesUpAfterItsTimeout() {
        // A 50 ms limit against a 2000 ms target forces the timeout.
        MethodInvoker invoker = new ExecutorServiceMethodInvoker(Executors.newCachedThreadPool(), 50);
        Object[] targets = { new Target("fast", 0), new Target("slow", 2000) };

        IllegalStateException e = assertThrows(IllegalStateException.class,
                () -> invoker.invoke(targets, GREET, new Object[] { "hi" }));
        // The message names the limit that was exceeded.
        assertTrue(e.getMessage().contains("timeout of 50ms"), e.getMessage());
    }

    @Test
    void swingInvokerCalledOnTheEventThreadRunsDirectly() throws Exception {
        // One-element holder, because the lambda cannot assign a local variable.
        Object[][] results = new Object[1][];
        // The invoker is called from the event thread, so it must run the call directly;
        // SwingUtilities.invokeAndWait throws when called from that thread.
        SwingUtilities.invokeAndWait(() -> results[0] = new SwingThreadMethodInvoker().invoke(
                new Object[] { new Target("x", 0) }, GREET, new Object[] { "hi" }));
        assertArrayEquals(new Object[] { "hi x on edt" }, results[0]);
    }
}
