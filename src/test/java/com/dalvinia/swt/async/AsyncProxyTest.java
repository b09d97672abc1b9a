/*
 * Checks that calls made through AsyncProxy proxies from a worker thread are queued and later run
 * on the display thread. It also checks that an undisposed proxy drops calls once its widget is
 * disposed. Each test calls the proxy from a thread that is started and joined, then pumps the
 * display. The shared sink records each value and the thread it ran on.
 */
package com.dalvinia.swt.async;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalvinia.swt.SwtTestSupport;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;

/** Listener calls made through an AsyncProxy on other threads run later on the display thread. */
class AsyncProxyTest
{
    /**
     * One void and one int method, so the tests see both how calls are forwarded and what a
     * non-void call returns.
     */
    public interface Sink
    {
        void put(String value);

        int size();
    }

    /**
     * Thread-safe lists, since they are written where the sink runs and read by the test thread.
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

    /**
     * Starts a thread and joins it, so every proxy call has been made before the test goes on.
     */
    private static void onBackgroundThread(Runnable r) throws InterruptedException
    {
        Thread t = new Thread(r);
        t.start();
        t.join();
    }

    @Test
    void proxyHandsListenerCallsToTheDisplayThread() throws Exception
    {
        Display display = Display.getDefault();
        final Sink proxy = AsyncProxy.createAsyncProxy(display, _sink, Sink.class);
        final int[] size_seen = { -1 };
        onBackgroundThread(() ->
        {
            proxy.put("a");
            // The assertion below shows that size() returns 0, the int default, at once instead of
            // waiting for the display thread.
            size_seen[0] = proxy.size();
        });
        assertEquals(0, size_seen[0], "calls return at once with a default value");
        // Display.getDefault makes the test thread the display thread, so the queued call runs
        // only when this pump dispatches it.
        assertTrue(SwtTestSupport.pumpUntil(display, () -> _received.contains("a")));
        assertEquals(display.getThread(), _threads.get(0));
        // The proxy answers equals by its own identity: it equals itself but not a second proxy
        // over the same sink.
        assertEquals(proxy, proxy);
        assertNotEquals(proxy, AsyncProxy.createAsyncProxy(display, _sink, Sink.class));
    }

    @Test
    void undisposedProxyDropsCallsOnceItsWidgetIsGone() throws Exception
    {
        Display display = Display.getDefault();
        Shell shell = new Shell(display);
        final Sink proxy = AsyncProxy.createUndisposedAsyncProxy(shell, _sink, Sink.class);
        // "late" is queued while the shell is alive and the shell is disposed before it can run;
        // "after" is queued once the shell is gone.
        onBackgroundThread(() -> proxy.put("late"));
        shell.dispose();
        onBackgroundThread(() -> proxy.put("after"));
        // The condition dispatches one event each time it is checked, so the pump ends once the
        // queue is empty.
        SwtTestSupport.pumpUntil(display, () -> false == display.readAndDispatch());
        // Both calls are dropped, so a call queued before disposal is checked again when it runs.
        assertFalse(_received.contains("late"));
        assertFalse(_received.contains("after"));
    }
}
