/*
 * Pumps a display's event queue until a condition holds or five seconds pass, and reports whether
 * the condition held at the end.
 */
package com.dalvinia.swt;

import java.util.function.BooleanSupplier;

import org.eclipse.swt.widgets.Display;

/**
 * Runs the SWT event loop of the test thread's display until a condition holds or 5 s pass.
 */
public final class SwtTestSupport
{
    /**
     * Must run on the display's own thread, because readAndDispatch rejects calls from any other
     * thread.
     */
    public static boolean pumpUntil(Display display, BooleanSupplier condition)
    {
        long deadline = System.currentTimeMillis() + 5000;
        // The condition is checked before each dispatch, so a condition that already holds returns
        // at once without pumping.
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline)
        {
            // When no event was waiting, the loop sleeps 5 ms instead of spinning; an interrupt
            // ends the wait with false even if the condition holds.
            if (!display.readAndDispatch())
            {
                try
                {
                    Thread.sleep(5);
                }
                catch (InterruptedException e)
                {
                    return false;
                }
            }
        }
        return condition.getAsBoolean();
    }

    private SwtTestSupport()
    {
    }
}
