/*
 * Serves as the base for table editors over a Set of elements, acting as the listener that its
 * TableManager calls for rows, colors and editing hooks. The set is the store of rows: getElements
 * copies it into an array for the table, removals take the selected elements out of the set before
 * their rows, and setItems swaps in a new set and reloads the table. The public _changed flag is
 * raised on removals and completed edits, and subclasses supply the element for each new row.
 */
package com.dalvinia.swt.helpers;

import com.dalvinia.swt.ComboData;
import com.dalvinia.swt.table.TableManager;
import com.dalvinia.swt.table.TableManagerListener;

import java.util.Collection;
import java.util.Set;

import org.eclipse.core.runtime.Assert;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

public abstract
class SetEditorTable
implements TableManagerListener
{
    private Set _items;
    /**
     * Set by any removal or finished edit; nothing here resets it.
     */
    public boolean _changed = false;
    /**
     * When false, subclasses drop rows whose fields are all blank.
     */
    protected boolean _keep_blank_fields = false;
    /**
     * Controls whether a newly added row is opened for editing at once.
     */
    private boolean _auto_edit_new_row = true;

    /**
     * Created with this object as its listener, so the manager calls back into the methods below.
     */
    public final TableManager _table_manager = new TableManager(this);

    public
    SetEditorTable(final Set items)
    {
        _items = items;
        _table_manager.excludeBaseStyle(268435456);
    }

    public void
    dataChanged()
    {
        _changed = true;
    }

    public void
    removeSelection()
    {
        final IStructuredSelection selection = (IStructuredSelection)_table_manager.getViewer().getSelection();
        // removingElements runs first, so the elements leave the set before their rows leave the
        // table.
        _table_manager.removeItems(removingElements(selection).toArray());
        dataChanged();
    }

    /**
     * Hook that lets subclasses change what a removal takes out; by default the selected elements
     * are removed from the set and returned for the table to drop.
     */
    protected Collection
    removingElements(final IStructuredSelection selection)
    {
        final Collection c = selection.toList();
        _items.removeAll(c);
        return c;
    }

    public void
    updateElements()
    {
        // Passes an array copy of the set, so later changes to the set reach the table only
        // through another call or through item-level manager calls.
        _table_manager.setInput(getElements());
    }

    abstract protected Object createNewRowElement();

    public void
    createNewRow()
    {
        // The subclass element is added as a row and, if auto-edit is on, opened for editing.
        _table_manager.addItem(createNewRowElement(), _auto_edit_new_row);
    }

    @Override
    public boolean
    isEditable(final Object item, final int columnIndex)
    {
        // Every cell of every row can be edited.
        return true;
    }

    @Override
    public void
    columnSelected(final int columnIndex)
    {
    }

    @Override
    public void
    columnModified(final String text, final Object item, final int column)
    {
    }

    @Override
    public void
    editStarted()
    {
    }

    @Override
    public void
    editCompleted()
    {
        // A finished cell edit counts as a data change.
        dataChanged();
    }

    @Override
    public RGB
    getBackground(final Object element, final int column)
    {
        return null;
    }

    @Override
    public ComboData
    getComboItems(final int column, final int row)
    {
        return null;
    }

    @Override
    public Object[]
    getElements()
    {
        return _items.toArray();
    }

    @Override
    public Object
    getEmptyRowItem()
    {
        return null;
    }

    @Override
    public RGB
    getForeground(final Object element, final int column)
    {
        return null;
    }

    @Override
    public Image
    getImage(final Object item, final int columnIndex)
    {
        return null;
    }

    @Override
    public String
    getTooltip(final Object item, final int columnIndex)
    {
        return null;
    }

    @Override
    public boolean
    validToSave()
    {
        return false;
    }

    @Override
    public void
    handleEvent(final Event e)
    {
    }

    @Override
    public void
    keyPressed(final KeyEvent e, final int row, final int column, final String text)
    {
    }

    @Override
    public void
    keyReleased(final KeyEvent e, final int row, final int column, final String text)
    {
    }

    @Override
    public Listener
    getColumnListener(final int column)
    {
        return null;
    }

    @Override
    public void
    initializeItem(final Object element)
    {
    }

    public Set
    getItems()
    {
        return _items;
    }

    protected void
    setItems(final Set s)
    {
        Assert.isNotNull(s);
        // The same set instance is ignored; a different one replaces the items and reloads the
        // table input.
        if (_items == s) return;
        _items = s;
        updateElements();
    }

    public void
    setKeepBlankFields(final boolean keep)
    {
        _keep_blank_fields = keep;
    }

    public void
    setAutoEditNewRows(final boolean edit)
    {
        _auto_edit_new_row = edit;
    }
}
