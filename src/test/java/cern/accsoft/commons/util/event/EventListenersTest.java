/*
 * Checks EventListeners, which builds listeners that forward calls to a controller method named by
 * a string, private ones included. It covers methods with and without the event argument, and
 * limiting forwarding to one listener method. It also checks that toString goes to the controller,
 * and that creation fails on an unknown name, a blank name or a null controller.
 */
package cern.accsoft.commons.util.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class EventListenersTest {

    public interface ValueListener {
        void valueReceived(String value);

        void failed(String description);
    }

    private final List<String> calls = new ArrayList<>();

    /**
     * Called only by the listeners under test, through reflection.
     */
    @SuppressWarnings("unused")
    private void refresh() {
        calls.add("refresh");
    }

    @SuppressWarnings("unused")
    private void onAction(ActionEvent event) {
        calls.add("onAction " + event.getActionCommand());
    }

    @SuppressWarnings("unused")
    private void onValue(String value) {
        calls.add("onValue " + value);
    }

    @Test
    void listenerForwardsToPrivateControllerMethods() {
        EventListenerSupport<ActionListener> support = new EventListenerSupport<>(ActionListener.class);
        support.add(EventListeners.actionListener(this, "refresh"));
        support.add(EventListeners.actionListener(this, "onAction"));

        // One event reaches both listeners: refresh takes no argument and onAction receives the
        // event.
        support.getDispatcher().actionPerformed(new ActionEvent(this, 0, "go"));

        assertEquals(List.of("refresh", "onAction go"), calls);
    }

    @Test
    void listenerMethodNameLimitsWhichCallsReachTheController() {
        ValueListener onlyValues = EventListeners.create(ValueListener.class, this, "onValue", "valueReceived");
        ValueListener all = EventListeners.create(ValueListener.class, this, "onValue");

        onlyValues.valueReceived("1");
        // failed is not valueReceived, so this call is not forwarded; the listener named all
        // forwards every method, so failed("2") reaches onValue.
        onlyValues.failed("ignored");
        all.failed("2");

        assertEquals(List.of("onValue 1", "onValue 2"), calls);
        // toString on the listener answers the controller's toString.
        assertEquals(this.toString(), onlyValues.toString());
    }

    @Test
    void creationFailsOnAnUnknownMethodOrMissingArguments() {
        assertThrows(IllegalArgumentException.class, () -> EventListeners.actionListener(this, "noSuchMethod"));
        assertThrows(IllegalArgumentException.class, () -> EventListeners.actionListener(this, " "));
        assertThrows(IllegalArgumentException.class, () -> EventListeners.actionListener(null, "refresh"));
    }
}
