package com.dalvinia.swt;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * A StackLayout that also recognizes alignment settings via StackLayout2Data.
 */
public class StackLayout2 extends StackLayout
{
    /**
     * Arranges all Controls that are children of the receiver to be stacked
     * on top of each other within the receiver, aligning them according to
     * LayoutData objects of the type StackLayout2Data.
     *
     * @param composite Composite to be arranged.
     * @param flushCache Whether to flush sub-control layout caches.
     * @see StackLayout2Data
     */
    protected void layout(Composite composite, boolean flushCache)
    {
        // Margins are taken from both sides. For example, a client area 200 wide with marginWidth
        // 5 gives x + 5 and width 190.
        Rectangle rect = composite.getClientArea();
        rect.x += marginWidth;
        rect.y += marginHeight;
        rect.width -= 2*marginWidth;
        rect.height -= 2*marginHeight;
        for (Control child : composite.getChildren())
        {
            // Child layout data must be null or a StackLayout2Data; any other type throws
            // ClassCastException.
            StackLayout2Data data = (StackLayout2Data)child.getLayoutData();
            // Without layout data, or with FILL on both axes, the child gets the whole area. rect
            // is shared in that case but never modified.
            Rectangle childbounds = rect;
            if (data!=null)
            {
                boolean alignx = (data.horizontalAlignment!=SWT.FILL);
                boolean aligny = (data.verticalAlignment!=SWT.FILL);
                if (alignx|aligny)
                {
                    // The preferred size is computed freely on aligned axes and fixed to the area
                    // on FILL axes.
                    Point prefsize = child.computeSize(alignx?SWT.DEFAULT:rect.width,
                        aligny?SWT.DEFAULT:rect.height,
                        flushCache);
                    // A copy is made so rect stays unchanged for the following children.
                    childbounds = new Rectangle(rect.x,rect.y,
                        rect.width,rect.height);
                    switch (data.horizontalAlignment)
                    {
                    // RIGHT shifts by the leftover width, then shares LEFT's width assignment. For
                    // example, an area 190 wide with a preferred width of 50 moves x by 140.
                    case SWT.RIGHT:
                        childbounds.x+=(childbounds.width-prefsize.x);
                        // falls through
                    case SWT.LEFT:
                        childbounds.width = prefsize.x;
                        break;
                    case SWT.CENTER:
                        // For example, (190 - 50) / 2 moves x by 70. FILL matches no case and
                        // keeps the full width.
                        childbounds.x += (childbounds.width-prefsize.x)/2;
                        childbounds.width = prefsize.x;
                        break;
                    }
                    // Keeps the child's horizontal bounds within the area's x and width.
                    SwtUtils.lateralConstrain(childbounds,rect.x,rect.width);
                    switch (data.verticalAlignment)
                    {
                    case SWT.BOTTOM:
                        childbounds.y+=(childbounds.height-prefsize.y);
                        // falls through
                    case SWT.TOP:
                        childbounds.height = prefsize.y;
                        break;
                    case SWT.CENTER:
                        childbounds.y += (childbounds.height-prefsize.y)/2;
                        childbounds.height = prefsize.y;
                        break;
                    }
                    // Keeps the child's vertical bounds within the area's y and height.
                    SwtUtils.verticalConstrain(childbounds,rect.y,rect.height);
                }
            }
            child.setBounds(childbounds);
            // Every child is positioned, but only topControl is shown.
            child.setVisible(child==topControl);
        }
    }
}
