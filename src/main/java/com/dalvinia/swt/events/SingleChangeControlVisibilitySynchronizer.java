/*
 * Changes a control's visibility only once: the first event sets the flag, and the change is
 * applied now or when setControl later supplies the control. Later events change nothing. The
 * control's parent is laid out so its siblings move into or out of the space.
 */
package com.dalvinia.swt.events;

import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

/**
 * On the first event it receives, sets a control's visibility (for example to show a "restart
 * required" note once any setting changes); later events change nothing.
 */
public class SingleChangeControlVisibilitySynchronizer implements Listener
{
    public SingleChangeControlVisibilitySynchronizer(Control control, boolean visible)
    {
        _control = control;
        _visible = visible;
    }

    /** The control to change; may be given after the listener has been registered. */
    public void setControl(Control control)
    {
        // If the event already arrived while no control was set, the change is applied to the new
        // control right away.
        _control = control;
        if (_changed)
            apply();
    }

    public void handleEvent(Event e)
    {
        if (_changed)
            return;
        _changed = true;
        apply();
    }

    private void apply()
    {
        // A missing or disposed control is skipped, but _changed stays true, so a later setControl
        // still applies the change.
        if (_control == null || _control.isDisposed())
            return;
        _control.setVisible(_visible);
        // Only the direct parent is laid out, so the change reflows that composite's children.
        _control.getParent().layout(true);
    }

    private Control _control;
    private final boolean _visible;
    private boolean _changed;
}
