/*
 * Stacks every child of a composite in the same client area and shows only the control given to
 * setTopControl, hiding all others on each layout pass. computeSize reports the largest child
 * width and height unless a hint overrides them. layout gives each child the whole client area,
 * and then, if the child's ToggleLayoutData is not FILL on both axes, sizes it to its preferred
 * size. It aligns the child within the area, or centres it on a toggle control, and clamps it back
 * inside the area through SwtUtils.
 */
package com.dalvinia.swt;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Layout;

/**
 * A Layout for swapping controls in and out of view. Each control is positioned according to the ToggleLayoutData set
 * on it.
 */
public class ToggleLayout extends Layout
{
    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.swt.widgets.Layout#computeSize(org.eclipse.swt.widgets.Composite, int, int, boolean)
     */
    @Override
    protected Point computeSize(Composite composite, int wHint, int hHint, boolean flushCache)
    {
        // Width and height are maxed separately, so children of 100x20 and 60x40 give 100x40.
        int width = 0;
        int height = 0;
        for (Control child : composite.getChildren())
        {
            Point size = child.computeSize(wHint, hHint, flushCache);
            width = Math.max(width, size.x);
            height = Math.max(height, size.y);
        }

        // An explicit hint replaces the measured size on that axis.
        if (wHint != SWT.DEFAULT)
        {
            width = wHint;
        }

        if (hHint != SWT.DEFAULT)
        {
            height = hHint;
        }
        return new Point(width, height);
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.swt.widgets.Layout#flushCache(org.eclipse.swt.widgets.Control)
     */
    @Override
    protected boolean flushCache(Control control)
    {
        // nothing to cache
        return true;
    }

    /**
     * @see org.eclipse.swt.widgets.Layout#layout(org.eclipse.swt.widgets.Composite,
     *      boolean)
     */
    @Override
    protected void layout(Composite composite, boolean flushCache)
    {
        Rectangle parentbounds = composite.getClientArea();
        for (Control child : composite.getChildren())
        {
            // A new Rectangle for each child is needed because bounds is changed below while
            // parentbounds, and togglerelation, which may be the same object, must stay intact.
            Rectangle bounds = new Rectangle(parentbounds.x, parentbounds.y, parentbounds.width, parentbounds.height);
            ToggleLayoutData data = (ToggleLayoutData) child.getLayoutData();
            if (data != null)
            {
                // A child that fills both axes keeps the whole client area.
                if (!((data._halign == SWT.FILL) && (data._valign == SWT.FILL)))
                {
                    Rectangle togglerelation = parentbounds;
                    if (data._toggle != null)
                    {
                        // The toggle's bounds are in its parent's coordinates, so they are mapped
                        // into this composite before centring on them.
                        togglerelation =
                            composite.getDisplay().map(data._toggle.getParent(), composite, data._toggle.getBounds());
                    }

                    // -1 is SWT.DEFAULT; a FILL axis passes the area size so the other axis is
                    // measured against it.
                    int widthhint = -1;
                    if (data._halign == SWT.FILL)
                    {
                        widthhint = bounds.width;
                    }
                    int heighthint = -1;
                    if (data._valign == SWT.FILL)
                    {
                        heighthint = bounds.height;
                    }

                    Point size = child.computeSize(widthhint, heighthint, flushCache);
                    switch (data._halign)
                    {
                    // RIGHT falls through to LEFT: with area x=0, width 200 and a child 50 wide, x
                    // becomes 150 and width 50.
                    case SWT.RIGHT:
                        bounds.x += bounds.width - size.x;
                    case SWT.LEFT:
                        bounds.width = size.x;
                        break;

                    case SWT.CENTER:
                        // With a toggle at x=40, width 100 and a child 60 wide, x becomes 60.
                        bounds.x = togglerelation.x + ((togglerelation.width - size.x) / 2);
                        bounds.width = size.x;
                        break;
                    }
                    // Centring on the toggle can push the child past the area's edges, so it is
                    // clamped back.
                    SwtUtils.lateralConstrain(bounds, parentbounds.x, parentbounds.width);

                    switch (data._valign)
                    {
                    case SWT.BOTTOM:
                        bounds.y += bounds.height - size.y;
                    case SWT.TOP:
                        bounds.height = size.y;
                        break;
                    case SWT.CENTER:
                        bounds.y = togglerelation.y + ((togglerelation.height - size.y) / 2);
                        bounds.height = size.y;
                        break;
                    }
                    SwtUtils.verticalConstrain(bounds, parentbounds.y, parentbounds.height);
                }
            }
            child.setBounds(bounds);
            // Visibility is set again on every pass, so only the top control is shown.
            child.setVisible((child == _top_control));
        }
    }

    /**
     * @param ctrl
     *            to set as visible.
     */
    public void setTopControl(Control ctrl)
    {
        if (_top_control == ctrl)
        {
            return;
        }

        if (ctrl != null)
        {
            ctrl.setVisible(true);
        }

        if (_top_control != null)
        {
            // Calling setVisible on a disposed SWT widget throws, so a disposed previous control
            // is skipped.
            if (!_top_control.isDisposed())
            {
                _top_control.setVisible(false);
            }
        }
        _top_control = ctrl;
    }

    private Control _top_control = null;
}
