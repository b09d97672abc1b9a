/*
 * A single stateless INSTANCE can be shared by any number of widgets. On any event it disposes the
 * sending widget later on the same display.
 */
package com.dalvinia.swt.events;

import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Widget;

/**
 * Disposes the widget that sent the event (for example a tooltip balloon once clicked), after the
 * event: the widget still works on itself once its listeners have run (a tooltip hides itself).
 */
public class SourceDisposer implements Listener
{
    public static final SourceDisposer INSTANCE = new SourceDisposer();

    public void handleEvent(Event e)
    {
        final Widget widget = e.widget;
        if (widget != null && !widget.isDisposed())
            widget.getDisplay().asyncExec(() ->
            {
                // Checked again because the widget may be disposed between posting and running.
                if (!widget.isDisposed())
                    widget.dispose();
            });
    }
}
