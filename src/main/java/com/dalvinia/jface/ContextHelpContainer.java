/*
 * Stacks a composite's children in a column, in creation order, with a help button to their right,
 * using a private Layout. The constructor creates the button before any caller can add controls,
 * so the button is always among the children. Both computeSize and layout skip the button while
 * walking the children and then place it separately. The button sits at the top, GAP pixels right
 * of the widest child.
 */
package com.dalvinia.jface;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Layout;

/**
 * A composite that puts a ContextHelpButton after the controls created in it. The controls fill
 * the width left of the button, one above the other; with fill_width false they keep their
 * preferred width.
 */
public class ContextHelpContainer extends Composite
{
    public ContextHelpContainer(Composite parent, String context_id)
    {
        this(parent, context_id, true);
    }

    public ContextHelpContainer(Composite parent, String context_id, boolean fill_width)
    {
        super(parent, SWT.NONE);
        _fill = fill_width;
        _button = new ContextHelpButton(this, context_id);
        setLayout(new HelpLayout());
    }

    private class HelpLayout extends Layout
    {
        @Override
        protected Point computeSize(Composite composite, int wHint, int hHint, boolean flushCache)
        {
            Point b = _button.computeSize(SWT.DEFAULT, SWT.DEFAULT);
            int w = 0, h = b.y;
            // With a width hint, each child is offered the width left after the button and the
            // gap. For example, a wHint of 200 and a 16-pixel button give 200 - 16 - 4 = 180.
            int child_hint = wHint == SWT.DEFAULT ? SWT.DEFAULT : Math.max(0, wHint - b.x - GAP);
            int column = 0;
            for (Control c : getChildren())
                if (c != _button)
                {
                    Point p = c.computeSize(child_hint, SWT.DEFAULT, flushCache);
                    w = Math.max(w, p.x);
                    column += p.y;
                }
            // The height is the larger of the button's height and the children's summed heights,
            // unless a hint fixes it.
            return new Point(wHint != SWT.DEFAULT ? wHint : w + GAP + b.x, hHint != SWT.DEFAULT ? hHint : Math.max(h, column));
        }

        @Override
        protected void layout(Composite composite, boolean flushCache)
        {
            Rectangle area = getClientArea();
            Point b = _button.computeSize(SWT.DEFAULT, SWT.DEFAULT);
            int width = Math.max(0, area.width - b.x - GAP);
            int y = area.y;
            int right = area.x;
            for (Control c : getChildren())
                if (c != _button)
                {
                    Point p = c.computeSize(_fill ? width : SWT.DEFAULT, SWT.DEFAULT, flushCache);
                    // Without fill, a child keeps its preferred width, but never more than the
                    // space left of the button.
                    int w = _fill ? width : Math.min(p.x, width);
                    c.setBounds(area.x, y, w, p.y);
                    y += p.y;
                    right = Math.max(right, area.x + w);
                }
            _button.setBounds(right + GAP, area.y, b.x, b.y);
        }
    }

    private static final int GAP = 4;
    private final ContextHelpButton _button;
    private final boolean _fill;
}
