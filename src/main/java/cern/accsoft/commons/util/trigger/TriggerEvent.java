/*
 * Declares an event whose sole accessor is its timestamp.
 */
package cern.accsoft.commons.util.trigger;

import java.time.Instant;

public interface TriggerEvent {

    Instant getTimestamp();

}
