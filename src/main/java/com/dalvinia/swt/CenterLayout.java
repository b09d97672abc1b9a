/*
 * Sizes the composite to its largest child and places every child in the middle of the client
 * area, so several children overlap there.
 */
package com.dalvinia.swt;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Layout;

/**
 * Centres each child at its preferred size in the client area; with full width the children
 * span the width and only the height is centred.
 */
public class CenterLayout extends Layout
{
    public void setUseFullWidth(boolean full_width)
    {
        _full_width = full_width;
    }

    @Override
    protected Point computeSize(Composite composite, int wHint, int hHint, boolean flushCache)
    {
        Point size = new Point(0, 0);
        for (Control child : composite.getChildren())
        {
            // Children get the width hint, so the measured heights follow the given width.
            Point p = child.computeSize(wHint, SWT.DEFAULT, flushCache);
            size.x = Math.max(size.x, p.x);
            size.y = Math.max(size.y, p.y);
        }
        return new Point(wHint == SWT.DEFAULT ? size.x : wHint, hHint == SWT.DEFAULT ? size.y : hHint);
    }

    @Override
    protected void layout(Composite composite, boolean flushCache)
    {
        Rectangle area = composite.getClientArea();
        for (Control child : composite.getChildren())
        {
            // With full width, each child's height is computed for the whole area width.
            Point p = child.computeSize(_full_width ? area.width : SWT.DEFAULT, SWT.DEFAULT, flushCache);
            int w = Math.min(p.x, area.width);
            int h = Math.min(p.y, area.height);
            // Sizes are clipped to the area before centring; for example, an 80x30 child in a
            // 200x100 area lands at x 60 and y 35, relative to the area.
            child.setBounds(area.x + (area.width - w) / 2, area.y + (area.height - h) / 2, w, h);
        }
    }

    private boolean _full_width;
}
