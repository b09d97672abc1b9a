/*
 * Caps the preferred size a Composite reports, but only in dimensions the parent leaves free.
 */
package com.dalvinia.swt;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;

/**
 * A composite whose preferred size is at most max_width x max_height, so long wrapping content
 * does not make its dialog or page grow without bound. Hints given by the parent are honoured.
 */
public class SizeLimitedComposite extends Composite
{
    public SizeLimitedComposite(Composite parent, int style, int max_width, int max_height)
    {
        super(parent, style);
        _max_width = max_width;
        _max_height = max_height;
    }

    @Override
    public Point computeSize(int wHint, int hHint, boolean changed)
    {
        Point size = super.computeSize(wHint, hHint, changed);
        // The width is capped by asking again with max_width as the hint, so wrapping content
        // reflows and gets taller. For example, 900 wide with a maximum of 400 becomes 400 wide.
        if (wHint == SWT.DEFAULT && size.x > _max_width)
            size = super.computeSize(_max_width, hHint, changed);
        // The height is clipped after the width pass, so it is the reflowed height that gets
        // capped.
        if (hHint == SWT.DEFAULT && size.y > _max_height)
            size.y = _max_height;
        return size;
    }

    private final int _max_width;
    private final int _max_height;
}
