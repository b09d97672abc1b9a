/*
 * Adds a Selection listener to one or both buttons that unchecks the other button when its own
 * button becomes checked. The other button's listeners are then notified.
 */
package com.dalvinia.swt.events;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

/**
 * Makes two check buttons mutually exclusive: checking one unchecks the other.
 */
public class ExclusiveButtonSelection implements Listener
{
    /** both_ways false only lets checking first uncheck second. */
    public static void makeExclusive(Button first, Button second, boolean both_ways)
    {
        first.addListener(SWT.Selection, new ExclusiveButtonSelection(second));
        if (both_ways)
            second.addListener(SWT.Selection, new ExclusiveButtonSelection(first));
    }

    private ExclusiveButtonSelection(Button other)
    {
        _other = other;
    }

    public void handleEvent(Event e)
    {
        // Only a change to checked counts, and only when the other button is checked too;
        // unchecking either button does nothing.
        if (((Button) e.widget).getSelection() && !_other.isDisposed() && _other.getSelection())
        {
            _other.setSelection(false);
            // setSelection sends no event, so a Selection event is sent by hand to let the other
            // button's listeners see it was unchecked; its exclusive listener then sees its own
            // button unchecked and stops.
            _other.notifyListeners(SWT.Selection, new Event());
        }
    }

    private final Button _other;
}
