/*
 * Fires an event periodically on a scheduled executor and hands it to AbstractTrigger for listener
 * dispatch. On each tick TriggerTask asks the subclass's createTriggerEvent to build the event
 * from the current instant. Nothing is scheduled until init is called, so a replacement executor
 * must be set before init.
 */
package cern.accsoft.commons.util.trigger.impl;

import cern.accsoft.commons.util.concurrent.DefaultThreadFactory;
import cern.accsoft.commons.util.trigger.TriggerEvent;

import java.time.Duration;
import java.time.Instant;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public abstract class AbstractTimerTrigger<E extends TriggerEvent> extends AbstractTrigger<E> {
    
    private final long intervalMs;
    
    private ScheduledExecutorService timerExecutorService = Executors.newScheduledThreadPool(1, 
        new DefaultThreadFactory(getClass().getSimpleName() + "TimerExecutorServiceThread-", true));

    public AbstractTimerTrigger(Duration interval) {
        // Sub-millisecond parts of the duration are dropped here.
        this.intervalMs = interval.toMillis();
    }
    
    public void setTimerExecutorService(final ScheduledExecutorService timerExecutorService) {
        this.timerExecutorService = timerExecutorService;
    }
    
    public void init() {
        // The first run comes one interval after init, then repeats at that period; for example,
        // Duration.ofSeconds(5) gives a 5000 ms delay and a 5000 ms period. An interval below one
        // millisecond yields zero, and scheduleAtFixedRate then throws IllegalArgumentException.
        timerExecutorService.scheduleAtFixedRate(new TriggerTask(), intervalMs, intervalMs, TimeUnit.MILLISECONDS);
        logger.info("Initialized with interval of " + intervalMs + "ms");
    }

    protected abstract E createTriggerEvent(Instant timestamp);

    private class TriggerTask implements Runnable {

        @Override
        public void run() {
            Instant instant = Instant.now();
            E triggerEvent = createTriggerEvent(instant);
            logger.info("Triggering due to timer");
            notifyListeners(triggerEvent);
        }
        
    }

}
