/*
 * Divides the client area into equal cells, filled row by row in child order, or gives all of it
 * to one maximized child. setMaximized only records the choice. It takes effect on the next
 * layout, which also shows and hides the children to match.
 */
package com.dalvinia.swt;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Layout;

/**
 * Lays children out in equal cells of a rows x columns grid, row by row, unless one child is
 * maximized: then it fills the whole area and the others are hidden.
 */
public class MaximizableGridLayout extends Layout
{
    public MaximizableGridLayout(int rows, int columns)
    {
        // Keeps at least one row and one column, so the divisions in layout never divide by zero.
        _rows = Math.max(1, rows);
        _columns = Math.max(1, columns);
    }

    public void setSpacing(int horizontal, int vertical)
    {
        _hspacing = horizontal;
        _vspacing = vertical;
    }

    /** Maximizes control, or restores the grid with null. */
    public void setMaximized(Control control)
    {
        _maximized = control;
    }

    public Control getMaximized()
    {
        return _maximized;
    }

    @Override
    protected Point computeSize(Composite composite, int wHint, int hHint, boolean flushCache)
    {
        int w = 0, h = 0;
        for (Control child : composite.getChildren())
        {
            Point p = child.computeSize(SWT.DEFAULT, SWT.DEFAULT, flushCache);
            w = Math.max(w, p.x);
            h = Math.max(h, p.y);
        }
        // Asks for the largest child in every cell; for example, 2 columns, a widest child of 100
        // and hspacing 5 give 205.
        return new Point(wHint != SWT.DEFAULT ? wHint : w * _columns + _hspacing * (_columns - 1),
                         hHint != SWT.DEFAULT ? hHint : h * _rows + _vspacing * (_rows - 1));
    }

    @Override
    protected void layout(Composite composite, boolean flushCache)
    {
        Rectangle area = composite.getClientArea();
        Control[] children = composite.getChildren();
        // A disposed maximized control is dropped so that the grid comes back.
        if (_maximized != null && _maximized.isDisposed())
            _maximized = null;
        int cell_w = (area.width - _hspacing * (_columns - 1)) / _columns;
        // Integer division, so leftover pixels stay empty at the right and bottom.
        int cell_h = (area.height - _vspacing * (_rows - 1)) / _rows;
        for (int i = 0; i < children.length; i++)
        {
            Control child = children[i];
            if (_maximized != null)
            {
                // If the maximized control is not a child of this composite, every child is
                // hidden.
                child.setVisible(child == _maximized);
                if (child == _maximized)
                    child.setBounds(area);
                continue;
            }
            // Children beyond rows*columns are hidden but still get bounds below the grid.
            child.setVisible(i < _rows * _columns);
            // For example, with 2 columns, child 3 goes to row 1, column 1; with an area width of
            // 205 and spacing 5, each cell is 100 wide, so that child starts at x 105.
            int row = i / _columns, col = i % _columns;
            child.setBounds(area.x + col * (cell_w + _hspacing), area.y + row * (cell_h + _vspacing),
                            Math.max(0, cell_w), Math.max(0, cell_h));
        }
    }

    private final int _rows;
    private final int _columns;
    private int _hspacing;
    private int _vspacing;
    private Control _maximized;
}
