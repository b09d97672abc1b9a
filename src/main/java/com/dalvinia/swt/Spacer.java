/*
 * An empty Canvas that reports a fixed preferred size.
 */
package com.dalvinia.swt;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;

/**
 * An empty control of a fixed preferred size, to leave room in a layout.
 */
public class Spacer extends Canvas
{
    public Spacer(Composite parent, int width, int height)
    {
        super(parent, SWT.NONE);
        _size = new Point(width, height);
    }

    @Override
    public Point computeSize(int wHint, int hHint, boolean changed)
    {
        // A layout hint wins in its own dimension. For example, Spacer(20, 10) with wHint 50 and
        // no height hint gives 50 x 10.
        return new Point(wHint == SWT.DEFAULT ? _size.x : wHint, hHint == SWT.DEFAULT ? _size.y : hHint);
    }

    private final Point _size;
}
