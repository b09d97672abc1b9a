/*
 * Gives every child the same bounds, the client area shrunk by four fixed margins, so the children
 * overlap. computeSize adds the same margins around the largest child.
 */
package com.dalvinia.swt;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Layout;

/**
 * Fills the client area with each child, less a space at each edge.
 */
public class EdgeSpaceLayout extends Layout
{
    public EdgeSpaceLayout(int left, int top, int right, int bottom)
    {
        _left = left;
        _top = top;
        _right = right;
        _bottom = bottom;
    }

    @Override
    protected Point computeSize(Composite composite, int wHint, int hHint, boolean flushCache)
    {
        // Children are measured at the hint less the side margins; for example, wHint 300 with
        // left and right of 10 measures them at width 280, and the width never goes below 0.
        int inner_w = wHint == SWT.DEFAULT ? SWT.DEFAULT : Math.max(0, wHint - _left - _right);
        Point size = new Point(0, 0);
        for (Control child : composite.getChildren())
        {
            Point p = child.computeSize(inner_w, SWT.DEFAULT, flushCache);
            size.x = Math.max(size.x, p.x);
            size.y = Math.max(size.y, p.y);
        }
        // The margins are added only to a computed size; a given hint is returned as it is.
        return new Point(wHint == SWT.DEFAULT ? size.x + _left + _right : wHint,
                         hHint == SWT.DEFAULT ? size.y + _top + _bottom : hHint);
    }

    @Override
    protected void layout(Composite composite, boolean flushCache)
    {
        Rectangle area = composite.getClientArea();
        for (Control child : composite.getChildren())
            child.setBounds(area.x + _left, area.y + _top, Math.max(0, area.width - _left - _right),
                            Math.max(0, area.height - _top - _bottom));
    }

    private final int _left, _top, _right, _bottom;
}
