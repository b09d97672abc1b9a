/*
 * Shows either a maximize or a restore image button in a stack and, when either is clicked,
 * toggles whether target is the maximized control of layout, swaps the visible button to match and
 * lays the grid out again.
 */
package com.dalvinia.swt;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * A button that maximizes a control within its MaximizableGridLayout, and restores the grid when
 * clicked again.
 */
public class MaximizeButton extends Composite
{
    public MaximizeButton(Composite parent, final Control target, final MaximizableGridLayout layout, final WPImageCache images)
    {
        super(parent, org.eclipse.swt.SWT.NONE);
        setLayout(_stack);
        _maximize = new ImageButton(this, images.getImage(WPImageCache.MAXIMIZE), null, images.getImage(WPImageCache.MAXIMIZE_HOVER));
        _restore = new ImageButton(this, images.getImage(WPImageCache.RESTORE), null, images.getImage(WPImageCache.RESTORE_HOVER));
        _maximize.enableHover();
        _restore.enableHover();
        SelectionAdapter toggle = new SelectionAdapter()
        {
            public void widgetSelected(SelectionEvent e)
            {
                // If target is already the maximized control, null is passed and the grid is
                // restored. Otherwise target replaces whichever control was maximized before.
                layout.setMaximized(layout.getMaximized() == target ? null : target);
                update(layout.getMaximized() == target);
                // layout(true) passes changed=true, so cached sizes are flushed and the new
                // maximized state takes effect at once.
                target.getParent().layout(true);
            }
        };
        _maximize.addSelectionListener(toggle);
        _restore.addSelectionListener(toggle);
        // The constructor assumes target is not maximized yet; it does not read the layout's
        // current state.
        update(false);
    }

    private void update(boolean maximized)
    {
        _stack.topControl = maximized ? _restore : _maximize;
        layout();
    }

    private final StackLayout2 _stack = new StackLayout2();
    private final ImageButton _maximize;
    private final ImageButton _restore;
}
