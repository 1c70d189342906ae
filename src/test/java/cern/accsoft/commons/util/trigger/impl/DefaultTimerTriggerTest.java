/*
 * Checks a trigger that, once init is called, sends an event to its listeners at each interval.
 * Tests count events through a semaphore released by a listener, so they wait for a number of
 * firings, up to five seconds, instead of sleeping for fixed times.
 */
package cern.accsoft.commons.util.trigger.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cern.accsoft.commons.util.trigger.TriggerListener;

import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class DefaultTimerTriggerTest {

    @Test
    void notifiesListenersAtEachIntervalUntilRemoved() throws Exception {
        DefaultTimerTrigger trigger = new DefaultTimerTrigger(Duration.ofMillis(20));
        List<Instant> heard = new CopyOnWriteArrayList<>();
        Semaphore events = new Semaphore(0);
        AtomicInteger removedHeard = new AtomicInteger();
        TriggerListener<TriggerEventImpl> removed = event -> removedHeard.incrementAndGet();
        // Listed first: its exception must not stop the listeners after it from being notified.
        trigger.addTriggerListener(event -> {
            throw new IllegalStateException("listener failure");
        });
        trigger.addTriggerListener(removed);
        trigger.addTriggerListener(event -> {
            heard.add(event.getTimestamp());
            events.release();
        });
        trigger.init();

        // Waits for three firings, giving the removed listener time to be called.
        assertTrue(events.tryAcquire(3, 5, TimeUnit.SECONDS));
        trigger.removeTriggerListener(removed);
        // Two more firings after removal, so a notification already under way has ended before the
        // count is taken.
        assertTrue(events.tryAcquire(2, 5, TimeUnit.SECONDS));
        int heardWhenRemoved = removedHeard.get();
        // Three further firings; the count at 697 must not change over them.
        assertTrue(events.tryAcquire(3, 5, TimeUnit.SECONDS));

        assertTrue(heardWhenRemoved >= 2);
        assertEquals(heardWhenRemoved, removedHeard.get());
        // Event timestamps strictly increase from one firing to the next.
        for (int i = 1; i < heard.size(); i++) {
            assertTrue(heard.get(i).isAfter(heard.get(i - 1)), heard.toString());
        }
    }

    @Test
    void setTriggerListenersReplacesTheListeners() throws Exception {
        DefaultTimerTrigger trigger = new DefaultTimerTrigger(Duration.ofMillis(10));
        List<String> heard = new CopyOnWriteArrayList<>();
        Semaphore event = new Semaphore(0);
        trigger.addTriggerListener(e -> heard.add("old"));
        // Replaces the listener list, so the one added first never hears an event.
        trigger.setTriggerListeners(List.of(e -> {
            heard.add("new");
            event.release();
        }));
        trigger.init();

        assertTrue(event.tryAcquire(5, TimeUnit.SECONDS));
        assertFalse(heard.contains("old"));
    }
}
