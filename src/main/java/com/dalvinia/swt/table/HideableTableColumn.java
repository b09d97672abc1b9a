/*
 * Wraps an SWT table column so it can be hidden by collapsing its width to zero and locking
 * resizing. It remembers the width to restore when the column is shown again; while hidden,
 * setWidth only updates that remembered width.
 */
package com.dalvinia.swt.table;

import org.eclipse.swt.widgets.TableColumn;

/**
 * A table column that can be hidden (width 0, not resizable) and shown again at its width.
 */
public class HideableTableColumn
{
    public HideableTableColumn(TableColumn column)
    {
        _column = column;
        _width = column.getWidth();
    }

    public TableColumn getTableColumn()
    {
        return _column;
    }

    /** The width used while visible. */
    public void setWidth(int width)
    {
        _width = width;
        if (_visible)
            _column.setWidth(width);
    }

    public void setVisible(boolean visible)
    {
        // A disposed column can't be changed, so the call does nothing, and the visible flag is
        // not updated either.
        if (_column.isDisposed())
            return;
        _visible = visible;
        _column.setResizable(visible);
        _column.setWidth(visible ? _width : 0);
    }

    private final TableColumn _column;
    private int _width;
    private boolean _visible = true;
}
