/*
 * Checks EventListenerSupport and SyncEventListenerSupport. The dispatcher calls strong and weak
 * listeners in the order they were added, duplicates included. Removal goes by identity, and a
 * weak listener disappears once it is garbage collected. Adds and removes from two threads at once
 * must lose no listener.
 */
package cern.accsoft.commons.util.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class EventListenerSupportTest {

    public interface ValueListener {
        void valueChanged(String value);
    }

    /**
     * Appends name:value to a shared list. equals and hashCode go by name, so two Recorders with
     * the same name are equal but not identical, which lets removal by identity be told apart from
     * removal by equality.
     */
    private static class Recorder implements ValueListener {
        private final String name;
        private final List<String> heard;

        Recorder(String name, List<String> heard) {
            this.name = name;
            this.heard = heard;
        }

        @Override
        public void valueChanged(String value) {
            heard.add(name + ":" + value);
        }

        @Override
        public boolean equals(Object other) {
            return other instanceof Recorder && ((Recorder) other).name.equals(name);
        }

        @Override
        public int hashCode() {
            return name.hashCode();
        }
    }

    @Test
    void dispatchesToStrongAndWeakListenersInRegistrationOrder() {
        List<String> heard = new ArrayList<>();
        EventListenerSupport<ValueListener> support = EventListenerSupport.newInstance(ValueListener.class);
        Recorder a = new Recorder("a", heard);
        Recorder b = new Recorder("b", heard);
        support.add(a);
        support.addWeakly(b);
        // Adding a a second time keeps two entries, so a hears each event twice.
        support.add(a);

        support.getDispatcher().valueChanged("1");
        assertEquals(List.of("a:1", "b:1", "a:1"), heard);
        assertEquals(List.of(a, b, a), support.getListeners());

        // removal is by identity and drops every entry of the listener
        support.remove(new Recorder("a", heard));
        // The equal copy matched no entry, so all three entries remain.
        assertEquals(3, support.getListeners().size());
        support.remove(a);
        assertEquals(List.of(b), support.getListeners());

        support.clear();
        support.getDispatcher().valueChanged("2");
        // After clear no listener hears "2", so the list still holds only the first three calls.
        assertEquals(3, heard.size());
        assertThrows(IllegalArgumentException.class, () -> support.add(null));
    }

    @Test
    void weakListenerIsDroppedOnceCollected() throws Exception {
        EventListenerSupport<ValueListener> support = new EventListenerSupport<>(ValueListener.class);
        List<String> heard = new ArrayList<>();
        Recorder strong = new Recorder("strong", heard);
        support.add(strong);
        // Nothing else refers to the weak Recorder, so the collector may reclaim it.
        support.addWeakly(new Recorder("weak", heard));

        // One gc call does not guarantee collection, so it retries up to 50 times, 20 ms apart,
        // and stops early once only one listener is left.
        for (int i = 0; i < 50 && support.getListeners().size() > 1; i++) {
            System.gc();
            Thread.sleep(20);
        }
        assertEquals(List.of(strong), support.getListeners());
        support.getDispatcher().valueChanged("x");
        assertEquals(List.of("strong:x"), heard);
    }

    /**
     * Empty target; each lambda that calls it captures its own number, so each evaluation yields a
     * distinct listener object.
     */
    private static void heard(int number) {
    }

    @Test
    void syncSupportKeepsEveryListenerAddedFromTwoThreads() throws Exception {
        SyncEventListenerSupport<ValueListener> support = SyncEventListenerSupport.newInstance(ValueListener.class);
        ExecutorService pool = Executors.newFixedThreadPool(2);
        // Both workers wait on the latch, so their adds and removes overlap.
        CountDownLatch start = new CountDownLatch(1);
        List<Future<?>> done = new ArrayList<>();
        for (int t = 0; t < 2; t++) {
            done.add(pool.submit(() -> {
                start.await();
                for (int i = 0; i < 2000; i++) {
                    int number = i;
                    ValueListener listener = value -> heard(number);
                    support.add(listener);
                    support.getListeners();
                    if (i % 2 == 0) {
                        support.remove(listener);
                    }
                }
                return null;
            }));
        }
        start.countDown();
        for (Future<?> future : done) {
            // get rethrows any failure of a worker and gives up after 30 s.
            future.get(30, TimeUnit.SECONDS);
        }
        pool.shutdown();
        // Each thread adds 2000 listeners and removes the 1000 with an even i, leaving 1000 each,
        // 2000 in all; a lost update would leave fewer.
        assertEquals(2000, support.getListeners().size());
        assertTrue(pool.awaitTermination(5, TimeUnit.SECONDS));
    }
}
