/*
 * Base for URL viewers built on a JFace TableViewer, with optional support for adding and removing
 * columns at run time. Each column config is recorded in order, and a parallel list holds its live
 * column, or null while hidden, so a column can be shown or hidden later at the right position.
 * With dynamic column support the table sits in its own composite with a TableColumnLayout, and
 * that composite's layout is deferred while the viewer is busy.
 */
package com.dalvinia.plugin.wpicore.widgets.urlviewer;

import com.webperfcenter.trainer.model.HTTPTestCase;
import com.dalvinia.swt.ColumnConfig;
import com.dalvinia.util.Utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.NoSuchElementException;

import org.eclipse.jface.layout.TableColumnLayout;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MenuDetectEvent;
import org.eclipse.swt.events.MenuDetectListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;

abstract class AbstractTableUrlViewer extends SimpleUrlViewer
{
    private static final class CustomTableViewer extends TableViewer
    {

        public CustomTableViewer(Composite parent,
                                 int style)
        {
            super(parent, style);

        }

        @Override
        protected void setBusy(boolean busy)
        {
            // The XOR is true only when the busy state actually flips. SWT counts nested
            // setLayoutDeferred calls, so calling it once per transition keeps the defer and
            // resume calls balanced.
            final boolean busy_changing = (isBusy() ^ busy);
            super.setBusy(busy);
            if (busy_changing)
                getTable().getParent().setLayoutDeferred(busy);
        }

    }

    public AbstractTableUrlViewer(Composite parent,
                                  int style,
                                  boolean dynamic_column_support)
    {
        // The wrapper composite becomes the control with dynamic columns; otherwise the table
        // itself is the control.
        if (dynamic_column_support)
        {
            parent = new Composite(parent, SWT.NONE);
            parent.setLayout(new TableColumnLayout());

            _viewer = new CustomTableViewer(parent, style);
            _control = parent;
        }
        else
        {
            _viewer = new TableViewer(parent, style);
            _control = _viewer.getTable();
        }
        // Hash lookup speeds up finding the item for an element, which canSelect relies on. JFace
        // requires this call to come before input is set.
        _viewer.setUseHashlookup(true);
    }

    @Override
    public TableViewer getViewer()
    {
        return _viewer;
    }

    @Override
    public Control getControl()
    {
        return _control;
    }

    @Override
    public void addColumn(ColumnConfig config,
                          boolean initial_visiblity)
    {
        // The config and its column slot are appended together, a null slot when hidden, so both
        // lists always share indexes.
        _column_configurations.add(config);
        TableViewerColumn column = null;
        if (initial_visiblity)
            column = config.createColumn(_viewer);

        _columns.add(column);
        if (column != null)
            initializeColumn(column);
    }

    /**
     * clear current sort by reseting sorter and table's sort column
     */
    @Override
    public void clearSort()
    {
        _viewer.setSorter(null);
        _viewer.getTable().setSortColumn(null);
    }

    private void initializeColumn(TableViewerColumn column)
    {
        // A null flag means setColumnsMoveable was never called, so the column keeps its default.
        if (_columns_moveable != null)
            column.getColumn().setMoveable(_columns_moveable);
    }

    @Override
    public void setColumnsMoveable(boolean moveable)
    {
        _columns_moveable = moveable;
        for (TableColumn tc : _viewer.getTable().getColumns())
        {
            tc.setMoveable(moveable);
        }
    }

    @Override
    public void setCellLinesVisible(boolean linesvisible)
    {
        _viewer.getTable().setLinesVisible(linesvisible);
    }

    @Override
    public void setColumnVisible(ColumnConfig config,
                                 boolean visible)
    {
        // An unknown config throws, carrying the config's heading in the exception.
        int index = _column_configurations.indexOf(config);
        if (index < 0)
            throw new NoSuchElementException(config._heading);

        TableViewerColumn column = _columns.get(index);
        final boolean nowvisible = (column != null);
        if (nowvisible == visible)
            return;

        if (visible)
        {
            // The table position skips hidden columns before this one. For example, with configs
            // A, B, C and D and B hidden, showing D (index 3) counts one null and inserts D at
            // position 2, after A and C.
            int visible_index = index;
            for (int i = 0; i < index; i++)
                if (_columns.get(i) == null)
                    visible_index--;
            column = config.createColumn(_viewer, visible_index);
            _columns.set(index, column);
            initializeColumn(column);
            // Refreshes so the new column gets labels for rows that already exist.
            _viewer.refresh();
        }
        else
        {
            column.getColumn().dispose();
            _columns.set(index, null);
        }

        // Lays out the control again after a column is added or removed.
        _control.layout();

    }

    private boolean _heading_menu_set = false;

    @Override
    public void setColumnHeadingContextMenu(final Menu menu)
    {
        // The menu can be attached only once. A null menu returns before the flag is set, so a
        // later non-null call is still allowed.
        if (_heading_menu_set)
            throw new IllegalStateException("heading menu already set"); //$NON-NLS-1$
        if (menu == null)
            return;
        _heading_menu_set = true;

        _viewer.getTable().addMenuDetectListener(new MenuDetectListener()
        {

            @Override
            public void menuDetected(MenuDetectEvent e)
            {
                Table table = (Table)e.widget;
                Rectangle area = table.getClientArea();
                Point cursorpos = table.toControl(e.x, e.y);
                // Reacts only when the cursor is inside the header strip, from the top of the
                // client area down by the header height. Clicks on rows are left for the item
                // menu.
                if (!Utils.checkBoundries(area.y, cursorpos.y, area.y + table.getHeaderHeight()))
                    return;

                // Clearing doit suppresses the table's own menu, so the heading menu is shown in
                // its place.
                e.doit = false;
                menu.setLocation(e.x, e.y);
                menu.setVisible(true);
            }
        });
    }

    @Override
    public void setInput(Collection<HTTPTestCase> testcases)
    {
        super.setInput(testcases);
    }

    private final List<ColumnConfig> _column_configurations = new ArrayList<>();
    private final List<TableViewerColumn> _columns = new ArrayList<>();

    @Override
    public boolean canSelect(Object element)
    {
        // True only when the element currently has a table item, so an element that is filtered
        // out or not in the input gives false.
        return _viewer.testFindItem(element) != null;
    }

    private Boolean _columns_moveable;

    protected final TableViewer _viewer;

    private final Composite _control;
}
