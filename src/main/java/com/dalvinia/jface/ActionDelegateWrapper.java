/*
 * Adapts an IActionDelegate to a JFace Action by passing the wrapper itself as the IAction.
 * Delegates that also implement IActionDelegate2 are initialised once in the constructor and
 * receive the triggering event when run.
 */
package com.dalvinia.jface;

import org.eclipse.jface.action.Action;
import org.eclipse.swt.widgets.Event;
import org.eclipse.ui.IActionDelegate;
import org.eclipse.ui.IActionDelegate2;

/**
 * An Action that runs an action delegate, so a delegate can be put in menus and toolbars built
 * in code.
 */
public class ActionDelegateWrapper extends Action
{
    public ActionDelegateWrapper(IActionDelegate delegate)
    {
        _delegate = delegate;
        if (delegate instanceof IActionDelegate2)
            ((IActionDelegate2) delegate).init(this);
    }

    @Override
    public void run()
    {
        _delegate.run(this);
    }

    @Override
    public void runWithEvent(Event event)
    {
        // Only IActionDelegate2 can take the SWT event, so a plain delegate is run without it.
        if (_delegate instanceof IActionDelegate2)
            ((IActionDelegate2) _delegate).runWithEvent(this, event);
        else
            _delegate.run(this);
    }

    private final IActionDelegate _delegate;
}
