/*
 * Immutable event holding a single timestamp, which the constructor checks with Assert.argNotNull.
 */
package cern.accsoft.commons.util.trigger.impl;

import cern.accsoft.commons.util.Assert;
import cern.accsoft.commons.util.trigger.TriggerEvent;

import java.time.Instant;

public class TriggerEventImpl implements TriggerEvent {
    
    private final Instant timestamp;
    
    public TriggerEventImpl(Instant timestamp) {
        Assert.argNotNull(timestamp, "timestamp");
        this.timestamp = timestamp;
    }

    @Override
    public Instant getTimestamp() {
        return timestamp;
    }
    
    @Override
    public String toString() {
        // Instant.toString gives the ISO-8601 form, for example 2000-01-01T00:00:00Z.
        return timestamp.toString();
    }

}
