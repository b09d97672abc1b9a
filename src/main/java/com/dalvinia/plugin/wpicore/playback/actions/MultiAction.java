/*
 * Keeps a drop-down action in step with whichever action was last given to setAction. A property
 * listener on that action copies its text, tool tip, image and enabled state onto this one on
 * every change, and running this action runs it. Setting another action first detaches the
 * listener from the old one, so only one action is followed at a time.
 */
package com.dalvinia.plugin.wpicore.playback.actions;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.swt.widgets.Event;

/**
 * A drop-down action that stands for one of several actions: it runs, looks like and is enabled
 * like the current one; its menu (a menu creator) lets the user pick another.
 */
public class MultiAction<T extends IAction> extends Action
{
    public MultiAction()
    {
        super("", AS_DROP_DOWN_MENU);
    }

    public void setAction(T action)
    {
        if (_action != null)
            _action.removePropertyChangeListener(_follower);
        _action = action;
        _action.addPropertyChangeListener(_follower);
        follow();
    }

    public T getAction()
    {
        return _action;
    }

    private void follow()
    {
        setText(_action.getText());
        setToolTipText(_action.getToolTipText());
        setImageDescriptor(_action.getImageDescriptor());
        setEnabled(_action.isEnabled());
    }

    @Override
    public void run()
    {
        // Does nothing before setAction is first called, or while the followed action is disabled.
        if (_action != null && _action.isEnabled())
            _action.run();
    }

    @Override
    public void runWithEvent(Event event)
    {
        run();
    }

    private T _action;
    /**
     * One listener instance is kept so that the same object can be removed from the previous
     * action.
     */
    private final IPropertyChangeListener _follower = event -> follow();
}
