/*
 * Places up to five visible children according to their layout-data string. find sorts the
 * children into regions, and computeSize adds up their preferred sizes with the gaps and insets.
 * layout takes the top and bottom bands first, then the left and right from what remains, and
 * gives the centre the rest. A gap only appears next to a region that has a child.
 */
package com.dalvinia.swt;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Layout;

/**
 * The AWT border layout for SWT: a child's layout data is one of NORTH, SOUTH, EAST, WEST or
 * CENTER (the default). North and south span the width at their preferred height, east and west
 * take their preferred width between them, and the centre gets the rest.
 */
public class BorderLayout extends Layout
{
    public static final String NORTH = "North";
    public static final String SOUTH = "South";
    public static final String EAST = "East";
    public static final String WEST = "West";
    public static final String CENTER = "Center";

    public BorderLayout()
    {
        this(0, 0);
    }

    public BorderLayout(int hgap, int vgap)
    {
        _hgap = hgap;
        _vgap = vgap;
    }

    public void setVgap(int vgap)
    {
        _vgap = vgap;
    }

    /** The same margin on the left and right (horizontal) and on the top and bottom (vertical). */
    public void setInsets(int horizontal, int vertical)
    {
        // Top and bottom get vertical, and left and right get horizontal.
        setInsets(vertical, horizontal, vertical, horizontal);
    }

    /** Margins in AWT Insets order. */
    public void setInsets(int top, int left, int bottom, int right)
    {
        _top = top;
        _left = left;
        _bottom = bottom;
        _right = right;
    }

    @Override
    protected Point computeSize(Composite composite, int wHint, int hHint, boolean flushCache)
    {
        Control[] c = find(composite);
        Point n = size(c[0], flushCache), s = size(c[1], flushCache), e = size(c[2], flushCache),
              w = size(c[3], flushCache), m = size(c[4], flushCache);
        // The widths across the middle row add up; for example, west 50, centre 100, east 30 and
        // hgap 5 give 50+5+100+5+30 = 190.
        int middle_w = w.x + gap(c[3], _hgap) + m.x + gap(c[2], _hgap) + e.x;
        int width = Math.max(middle_w, Math.max(n.x, s.x)) + _left + _right;
        // The height stacks north, the tallest of west, centre and east, and south; each gap
        // counts only where north or south exists.
        int height = n.y + gap(c[0], _vgap) + Math.max(m.y, Math.max(w.y, e.y)) + gap(c[1], _vgap) + s.y + _top + _bottom;
        // A given hint replaces the computed value outright.
        return new Point(wHint == SWT.DEFAULT ? width : wHint, hHint == SWT.DEFAULT ? height : hHint);
    }

    @Override
    protected void layout(Composite composite, boolean flushCache)
    {
        Control[] c = find(composite);
        Rectangle area = composite.getClientArea();
        int x = area.x + _left, y = area.y + _top;
        int width = Math.max(0, area.width - _left - _right);
        int bottom = area.y + area.height - _bottom;
        if (c[0] != null)
        {
            // North is measured at the full inner width, so content that wraps gets its real
            // height.
            int h = c[0].computeSize(width, SWT.DEFAULT, flushCache).y;
            c[0].setBounds(x, y, width, h);
            y += h + _vgap;
        }
        if (c[1] != null)
        {
            int h = c[1].computeSize(width, SWT.DEFAULT, flushCache).y;
            // South is placed upward from the bottom edge, and the gap is then taken before the
            // middle band.
            bottom -= h;
            c[1].setBounds(x, bottom, width, h);
            bottom -= _vgap;
        }
        // The height is clamped to 0 so that a tall north and south overlap rather than leaving a
        // negative height.
        int height = Math.max(0, bottom - y);
        int right = x + width;
        if (c[3] != null)
        {
            int w = c[3].computeSize(SWT.DEFAULT, height, flushCache).x;
            c[3].setBounds(x, y, w, height);
            x += w + _hgap;
        }
        if (c[2] != null)
        {
            int w = c[2].computeSize(SWT.DEFAULT, height, flushCache).x;
            // East is placed inward from the right edge, mirroring how south is placed.
            right -= w;
            c[2].setBounds(right, y, w, height);
            right -= _hgap;
        }
        if (c[4] != null)
            c[4].setBounds(x, y, Math.max(0, right - x), height);
    }

    /** The visible children by region: north, south, east, west, centre. */
    private static Control[] find(Composite composite)
    {
        Control[] regions = new Control[5];
        for (Control child : composite.getChildren())
        {
            if (!child.getVisible())
                continue;
            Object data = child.getLayoutData();
            // Any layout data other than the four edge names, including null, puts the child in
            // the centre. A later child in the same region replaces the earlier one, which is then
            // not laid out.
            int i = NORTH.equals(data) ? 0 : SOUTH.equals(data) ? 1 : EAST.equals(data) ? 2 : WEST.equals(data) ? 3 : 4;
            regions[i] = child;
        }
        return regions;
    }

    private static Point size(Control c, boolean flushCache)
    {
        return c == null ? new Point(0, 0) : c.computeSize(SWT.DEFAULT, SWT.DEFAULT, flushCache);
    }

    private static int gap(Control c, int gap)
    {
        return c == null ? 0 : gap;
    }

    private final int _hgap;
    private int _vgap;
    private int _top, _left, _bottom, _right;
}
