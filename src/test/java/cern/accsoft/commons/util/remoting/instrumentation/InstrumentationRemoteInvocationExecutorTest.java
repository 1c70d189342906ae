/*
 * Checks the executor that wraps a Spring RemoteInvocation with a list of instrumentation hooks.
 * Each Hook appends "step name" to the shared events list and can be told to throw in one step, so
 * the tests read the order of before, success and failure callbacks and what happens when one
 * throws. The last test covers static helpers of the logging hook and of the instrumentation
 * utilities.
 */
package cern.accsoft.commons.util.remoting.instrumentation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.jupiter.api.Test;
import org.springframework.remoting.support.RemoteInvocation;

class InstrumentationRemoteInvocationExecutorTest {

    private final List<String> events = new ArrayList<>();

    private class Hook implements RemoteInvocationInstrumentation {
        private final String name;
        /**
         * The step in which this hook throws; "" matches no step, so such a hook never fails.
         */
        private final String failsIn;

        Hook(String name, String failsIn) {
            this.name = name;
            this.failsIn = failsIn;
        }

        private void record(String step) {
            events.add(step + " " + name);
            if (step.equals(failsIn)) {
                // The message "step name failed" lets a test tell which hook threw.
                throw new IllegalStateException(step + " " + name + " failed");
            }
        }

        @Override
        public void beforeInvocation(RemoteInvocation invocation, Object targetObject) {
            record("before");
        }

        @Override
        public void afterInvocationSuccess(RemoteInvocation invocation, Object targetObject, Object result) {
            record("success");
        }

        @Override
        public void afterInvocationFailure(RemoteInvocation invocation, Object targetObject, Exception exception) {
            record("failure");
        }
    }

    public static class Target {
        private final Callable<String> body;

        Target(Callable<String> body) {
            this.body = body;
        }

        public String call() throws Exception {
            return body.call();
        }
    }

    /**
     * Invokes method "call" with no arguments on a Target wrapping body, through the executor with
     * the given hooks.
     */
    private Object call(List<RemoteInvocationInstrumentation> hooks, Callable<String> body) throws Exception {
        RemoteInvocation invocation = new RemoteInvocation("call", new Class<?>[0], new Object[0]);
        return new InstrumentationRemoteInvocationExecutor(hooks).invoke(invocation, new Target(body));
    }

    @Test
    void hooksRunBeforeInOrderAndAfterInReverse() throws Exception {
        // Hook b throws in its success step, yet the result is returned and hook a's success still
        // runs.
        assertEquals("result", call(List.of(new Hook("a", ""), new Hook("b", "success")), () -> "result"));
        assertEquals(List.of("before a", "before b", "success b", "success a"), events);

        events.clear();
        // The target's exception arrives wrapped in InvocationTargetException, and hook a throwing
        // in its failure step does not replace it.
        InvocationTargetException failure = assertThrows(InvocationTargetException.class,
                () -> call(List.of(new Hook("a", "failure"), new Hook("b", "")), () -> {
                    throw new IllegalArgumentException("target failure");
                }));
        assertEquals("target failure", failure.getCause().getMessage());
        assertEquals(List.of("before a", "before b", "failure b", "failure a"), events);
    }

    @Test
    void failingBeforeHookBlocksTheCall() {
        List<String> calls = new ArrayList<>();
        IllegalStateException blocked = assertThrows(IllegalStateException.class,
                () -> call(List.of(new Hook("a", ""), new Hook("guard", "before"), new Hook("c", "")), () -> {
                    calls.add("target");
                    return "result";
                }));
        assertEquals("before guard failed", blocked.getMessage());
        assertEquals(List.of(), calls);
        assertEquals(List.of("before a", "before guard"), events);
    }

    @Test
    void loggedCallCutsLongArraysAndFallsBackForUnknownCallers() {
        // A null array formats as "null".
        assertEquals("null", Slf4jRmiLogger.format(null, 2, String::valueOf));
        assertEquals("[x, y]", Slf4jRmiLogger.format(new String[] { "x", "y" }, 2, String::valueOf));
        // With a limit of 1 only x is shown and the remaining two are counted: "(2) more..".
        assertEquals("[x, (2) more..]", Slf4jRmiLogger.format(new String[] { "x", "y", "z" }, 1, String::valueOf));
        // A plain object is logged under its own class.
        assertEquals(Object.class, RemoteInstrumentationUtils.getClassForLogging(new Object()));
        // With no RBA token the user is "Unknown", and an invocation without attributes has an
        // empty client id.
        assertEquals("Unknown", RemoteInstrumentationUtils.getRbacUser());
        assertEquals("", RemoteInstrumentationUtils.getClientId(new RemoteInvocation()));
    }
}
