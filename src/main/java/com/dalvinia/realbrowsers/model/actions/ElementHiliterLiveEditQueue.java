/*
 * One shared instance merges hilite requests. hiliteLocator stores the newest locator in _pending
 * and queues a task only when nothing was pending; the task takes the newest locator at the moment
 * it runs. Resolving and outlining happen on a single daemon thread, so the caller does not wait
 * on the browser.
 */
package com.dalvinia.realbrowsers.model.actions;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;

import com.dalvinia.realbrowsers.model.BrowserDriver;
import com.dalvinia.realbrowsers.model.locators.ElementLocator;
import com.webperfcenter.util.Debug;

/**
 * Outlines, in the open browser, the element a locator being edited finds. Requests are played
 * on one background thread; when several queue up only the latest is played.
 */
public class ElementHiliterLiveEditQueue
{
    public static ElementHiliterLiveEditQueue getInstance()
    {
        return INSTANCE;
    }

    /** The browser to hilite in; null when none is open. */
    public void setDriver(BrowserDriver driver)
    {
        _driver = driver;
    }

    public void hiliteLocator(ElementLocator locator)
    {
        // Read once, so the queued task uses the browser that was open when the request was made,
        // even if setDriver changes it later.
        final BrowserDriver driver = _driver;
        if (driver == null || locator == null)
            return;
        // A non-null previous value means a task is already queued and will pick up this newer
        // locator. Example: requests A, B and C arriving before the task runs outline only C.
        if (_pending.getAndSet(locator) != null)
            return;
        _executor.execute(new Runnable()
        {
            public void run()
            {
                ElementLocator latest = _pending.getAndSet(null);
                try
                {
                    driver.hilite(latest.resolve(driver));
                }
                catch (RuntimeException e)
                {
                    // Logged and dropped, so a failing locator does not affect later requests.
                    Debug.log.out("ElementHiliterLiveEditQueue.hiliteLocator()", e);
                }
            }
        });
    }

    private static final ElementHiliterLiveEditQueue INSTANCE = new ElementHiliterLiveEditQueue();

    private final AtomicReference<ElementLocator> _pending = new AtomicReference<ElementLocator>();
    /**
     * A daemon thread, so a queued hilite does not keep the JVM alive.
     */
    private final ExecutorService _executor = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "Element hiliter");
        t.setDaemon(true);
        return t;
    });
    private volatile BrowserDriver _driver;
}
