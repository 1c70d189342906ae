/*
 * Concrete timer trigger whose events are TriggerEventImpl instances holding the tick's timestamp;
 * call init after construction to start ticking.
 */
package cern.accsoft.commons.util.trigger.impl;

import java.time.Duration;
import java.time.Instant;

public class DefaultTimerTrigger extends AbstractTimerTrigger<TriggerEventImpl> {
    
    public DefaultTimerTrigger(Duration interval) {
        super(interval);
    }

    @Override
    protected TriggerEventImpl createTriggerEvent(Instant timestamp) {
        return new TriggerEventImpl(timestamp);
    }

}
