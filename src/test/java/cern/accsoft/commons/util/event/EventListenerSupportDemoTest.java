/*
 * Runs EventListenerSupportDemo.main with System.out captured, then checks that each expected line
 * appears in the output. These lines come from calls on the test thread, on the AWT event thread
 * and on pool threads, and from action events and exception callbacks.
 */
package cern.accsoft.commons.util.event;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class EventListenerSupportDemoTest {

    @Test
    void demoRunsToItsEnd() {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            EventListenerSupportDemo.main(new String[0]);
        } finally {
            // Restored in finally so that a failing demo does not leave System.out redirected for
            // later tests.
            System.setOut(out);
        }
        String text = printed.toString();
        for (String line : new String[] { "l1.sendUpdate: thread=" + Thread.currentThread().getName() + ", value=1",
                "l2.sendUpdate", "l4.sendUpdate", "l5.sendUpdate", "l6.sendUpdate: thread=AWT-EventQueue",
                "action1 executed", "action2 executed: java.awt.event.ActionEvent", "pvl1.valueReceived",
                "valueReceived: value1", "pvl1.exceptionOccured",
                "exceptionOccured: java.lang.Exception: myExc1\nexceptionOccured: java.lang.Exception: myExc1" }) {
            assertTrue(text.contains(line), line + " not in:\n" + text);
        }
        // (?s) lets .* span lines; at least one of l4, l5 or l6 must receive value 2 on a pool
        // thread with a default name.
        assertTrue(text.matches("(?s).*l[456]\\.sendUpdate: thread=pool-\\d+-thread-\\d+, value=2.*"), text);
    }
}
