/*
 * Declares how listeners for events of type E are registered with, replaced on, and removed from a
 * trigger.
 */
package cern.accsoft.commons.util.trigger;

import java.util.Collection;

public interface Trigger<E extends TriggerEvent> {

    void setTriggerListeners(Collection<? extends TriggerListener<E>> triggerListeners);
    
    void addTriggerListener(TriggerListener<E> listener);
    
    void removeTriggerListener(TriggerListener<E> listener);

}
