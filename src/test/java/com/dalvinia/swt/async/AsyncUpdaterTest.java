/*
 * Checks that AsyncUpdater runs work scheduled from another thread later, on the display thread,
 * in the order it was scheduled. Three updates are scheduled from a worker thread that is joined.
 * The empty result before pumping shows nothing runs early. Then the display is pumped until all
 * three arrive.
 */
package com.dalvinia.swt.async;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalvinia.swt.SwtTestSupport;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.swt.widgets.Display;
import org.junit.jupiter.api.Test;

/** Updates scheduled on other threads run later, in order, on the display thread. */
class AsyncUpdaterTest
{
    public interface Sink
    {
        void put(String value);

        int size();
    }

    /**
     * Thread-safe lists, since they are written where the updates run and read by the test thread.
     */
    private final List<String> _received = new CopyOnWriteArrayList<String>();
    private final List<Thread> _threads = new CopyOnWriteArrayList<Thread>();

    private final Sink _sink = new Sink()
    {
        public void put(String value)
        {
            _threads.add(Thread.currentThread());
            _received.add(value);
        }

        public int size()
        {
            return _received.size();
        }
    };

    private static void onBackgroundThread(Runnable r) throws InterruptedException
    {
        Thread t = new Thread(r);
        t.start();
        t.join();
    }

    @Test
    void updaterRunsScheduledTargetsInOrderOnTheDisplayThread() throws Exception
    {
        Display display = Display.getDefault();
        AsyncUpdater updater = new AsyncUpdater();
        // The display is set before anything is scheduled, and the updates run on its thread.
        updater.setDisplay(display);
        onBackgroundThread(() ->
        {
            for (int i = 0; i < 3; i++)
            {
                // Each update captures its own value, so the order received shows the order
                // scheduled: update0, update1, update2.
                final String value = "update" + i;
                updater.schedule(() -> _sink.put(value));
            }
        });
        // The worker has been joined but the display not yet pumped, so an empty list shows the
        // updates were queued and not run on the calling thread.
        assertTrue(_received.isEmpty(), "nothing runs before the event loop does");
        assertTrue(SwtTestSupport.pumpUntil(display, () -> _received.size() == 3));
        assertEquals(List.of("update0", "update1", "update2"), _received);
        // Every update ran on the display thread.
        for (Thread t : _threads)
            assertEquals(display.getThread(), t);
    }
}
