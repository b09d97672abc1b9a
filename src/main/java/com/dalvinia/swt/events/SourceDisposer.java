package com.dalvinia.swt.events;

import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

/**
 * Disposes the widget that sent the event (for example a tooltip balloon once clicked).
 */
public class SourceDisposer implements Listener
{
    public static final SourceDisposer INSTANCE = new SourceDisposer();

    public void handleEvent(Event e)
    {
        if (e.widget != null && !e.widget.isDisposed())
            e.widget.dispose();
    }
}
