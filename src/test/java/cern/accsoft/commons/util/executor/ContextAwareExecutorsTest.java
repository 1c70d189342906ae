/*
 * Checks ContextAwareExecutors. A ContextDefinition supplies a ContextForwarder that carries the
 * submitting thread's context, here the trace id, into each task and clears it afterwards. A
 * definition may also supply an ExecutionValidator that refuses submissions. Pools of several
 * kinds are built, and the order of set and clear calls across three forwarders is checked, one of
 * them failing.
 */
package cern.accsoft.commons.util.executor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cern.accsoft.commons.util.traceid.TraceIdContextForwarder;
import cern.accsoft.commons.util.traceid.TraceIds;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ContextAwareExecutorsTest {

    private static final Callable<String> TRACE_ID_IN_TASK = TraceIds::getTraceId;

    /**
     * Trace ids are held per thread, so the id of the test thread is removed after each test to
     * keep it from reaching the next one.
     */
    @AfterEach
    void clearTraceId() {
        TraceIds.clearTraceId();
    }

    @Test
    void traceIdOfTheCallerReachesTasksAndIsClearedAfterThem() throws Exception {
        ContextAwareExecutors executors = ContextAwareExecutors
                .withContexts(new ContextDefinition(TraceIdContextForwarder::new));
        ExecutorService fixed = executors.newFixedThreadPool(1);
        ScheduledExecutorService scheduled = executors.newScheduledThreadPool(1);

        // The id must reach tasks through submit, schedule and invokeAll alike.
        TraceIds.setTraceId("trace-1");
        assertEquals("trace-1", fixed.submit(TRACE_ID_IN_TASK).get());
        assertEquals("trace-1", scheduled.schedule(TRACE_ID_IN_TASK, 10, TimeUnit.MILLISECONDS).get());
        for (Future<String> future : fixed.invokeAll(List.of(TRACE_ID_IN_TASK, TRACE_ID_IN_TASK))) {
            assertEquals("trace-1", future.get());
        }

        TraceIds.clearTraceId();
        // the same worker threads no longer hold the earlier trace id
        assertNull(fixed.submit(TRACE_ID_IN_TASK).get());
        assertNull(scheduled.submit(TRACE_ID_IN_TASK).get());
        // Worker threads of the fixed pool carry this name prefix.
        assertTrue(fixed.submit(() -> Thread.currentThread().getName()).get().startsWith("ContextFixedExecutor-thread-"));
        fixed.shutdown();
        scheduled.shutdown();
    }

    @Test
    void rejectingValidatorStopsTheSubmission() {
        AtomicBoolean ran = new AtomicBoolean();
        ExecutionValidator rejectSubmit = new ExecutionValidator() {
            @Override
            public <T> void validateSubmit(Callable<T> task) {
                throw new IllegalStateException("rejected");
            }
        };
        ExecutorService executor = ContextAwareExecutors
                .withContexts(new ContextDefinition(TraceIdContextForwarder::new, () -> rejectSubmit))
                .newCachedThreadPool();

        // The validator throws from validateSubmit, so submit fails at once and the task never
        // runs.
        assertThrows(IllegalStateException.class, () -> executor.submit(() -> ran.getAndSet(true)));
        // execute does not throw here, so this validator's validateSubmit does not guard execute.
        executor.execute(() -> { });
        executor.shutdown();
        assertTrue(!ran.get());
    }

    @Test
    void forwardersAreSetInOrderAndClearedInReverseEvenWhenOneFails() throws Exception {
        List<String> events = new CopyOnWriteArrayList<>();
        ScheduledExecutorService executor = ContextAwareExecutors
                .withContexts(new ContextDefinition(() -> new Recording("a", events)),
                        new ContextDefinition(() -> new Recording("broken", events)),
                        new ContextDefinition(() -> new Recording("b", events)))
                .newSingleThreadScheduledExecutor();

        // The task fails, yet the forwarders must still be cleared after it.
        Future<?> failed = executor.submit(() -> {
            events.add("task");
            throw new IllegalStateException("task failure");
        });
        assertThrows(ExecutionException.class, failed::get);
        executor.shutdown();

        // The broken forwarder throws on set and on clear, yet a and b are still set and the task
        // still runs; clearing goes in reverse, b before a.
        assertEquals(List.of("set a", "set b", "task", "clear b", "clear a"), events);
    }

    private static class Recording implements ContextForwarder {
        private final String name;
        private final List<String> events;

        Recording(String name, List<String> events) {
            this.name = name;
            this.events = events;
        }

        @Override
        public void setContext() {
            record("set ");
        }

        @Override
        public void clearContext() {
            record("clear ");
        }

        /**
         * Throws instead of recording for the forwarder named broken, so its set and clear never
         * show up in the events.
         */
        private void record(String what) {
            if (name.equals("broken")) {
                throw new IllegalStateException(what + name);
            }
            events.add(what + name);
        }
    }
}
