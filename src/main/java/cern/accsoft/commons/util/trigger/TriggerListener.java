/*
 * Declares the single-method callback a trigger invokes with its events.
 */
package cern.accsoft.commons.util.trigger;

@FunctionalInterface
public interface TriggerListener<E extends TriggerEvent> {

    void onTriggerEvent(E triggerEvent);

}
