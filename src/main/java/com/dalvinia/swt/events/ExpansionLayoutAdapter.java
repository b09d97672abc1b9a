/*
 * Listens for expansion changes and re-lays out the target composite. When the target is a shell,
 * it first keeps the width and resizes the height to the preferred height at that width.
 */
package com.dalvinia.swt.events;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.forms.events.ExpansionAdapter;
import org.eclipse.ui.forms.events.ExpansionEvent;

/**
 * Re-lays out a composite when an expandable section opens or closes; a shell also resizes its
 * height to fit.
 */
public class ExpansionLayoutAdapter extends ExpansionAdapter
{
    public ExpansionLayoutAdapter(Composite target)
    {
        _target = target;
    }

    @Override
    public void expansionStateChanged(ExpansionEvent e)
    {
        if (_target.isDisposed())
            return;
        if (_target instanceof Shell)
        {
            Point size = _target.getSize();
            // Example: a shell 400 wide whose content now needs 520 pixels of height at width 400
            // becomes 400 by 520.
            _target.setSize(size.x, _target.computeSize(size.x, SWT.DEFAULT, true).y);
        }
        // Runs after any resize so the children are laid out in the new size.
        _target.layout(true, true);
    }

    private final Composite _target;
}
