/*
 * Listens to a Table or Tree for mouse hover and mouse move events. Any move clears the current
 * tooltip. A hover finds the row and then the column cell under the pointer and sets the tooltip
 * to the provider's text for that row's data element, or clears it when nothing matches.
 */
package com.dalvinia.swt;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Item;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

/**
 * Sets the tooltip of a table or tree to the one its provider gives for the cell under the mouse.
 */
public class TooltipController implements Listener
{
    /** columns is the number of columns to look in; 0 means all the control's columns. */
    public TooltipController(Composite control, TooltipProvider provider, int columns)
    {
        _control = control;
        _provider = provider;
        _columns = columns;
        control.addListener(SWT.MouseHover, this);
        control.addListener(SWT.MouseMove, this);
    }

    public void handleEvent(Event e)
    {
        if (_control.isDisposed())
            return;
        if (e.type == SWT.MouseMove)
        {
            // The tip is cleared on movement so text for one cell never lingers over another. The
            // check skips the call when there is no tip.
            if (_control.getToolTipText() != null)
                _control.setToolTipText(null);
            return;
        }
        Point p = new Point(e.x, e.y);
        String tip = null;
        if (_control instanceof Table)
        {
            TableItem item = ((Table) _control).getItem(p);
            if (item != null)
                tip = find(item, p, ((Table) _control).getColumnCount());
        }
        else if (_control instanceof Tree)
        {
            TreeItem item = ((Tree) _control).getItem(p);
            if (item != null)
                tip = find(item, p, ((Tree) _control).getColumnCount());
        }
        // For a control that is neither a Table nor a Tree, or when no row is hit, tip stays null
        // and the tooltip is cleared.
        _control.setToolTipText(tip);
    }

    private String find(Item item, Point p, int count)
    {
        // A positive limit can only narrow the count. For example, 5 columns with a limit of 2
        // checks columns 0 and 1.
        if (_columns > 0)
            count = Math.min(count, _columns);
        // A control without columns reports 0 but still has cell 0, so at least one cell is always
        // checked.
        for (int i = 0; i < Math.max(count, 1); i++)
        {
            boolean hit = item instanceof TableItem ? ((TableItem) item).getBounds(i).contains(p) : ((TreeItem) item).getBounds(i).contains(p);
            if (hit)
                return _provider.findTooltip(item.getData(), i);
        }
        return null;
    }

    public void dispose()
    {
        if (_control.isDisposed())
            return;
        _control.removeListener(SWT.MouseHover, this);
        _control.removeListener(SWT.MouseMove, this);
    }

    private final Composite _control;
    private final TooltipProvider _provider;
    private final int _columns;
}
