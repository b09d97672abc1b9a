/*
 * Lets a user edit a Map through a table whose rows are the entries of the map's entry set, with
 * column 0 showing the key and column 1 the value. The entry set passed to the base class is a
 * live view of the map, so map puts and set removals stay in step with the rows. A key edit
 * rebuilds the row through createEntry, and a value edit writes through the entry.
 */
package com.dalvinia.swt.helpers;

import java.util.Map;
import java.util.NoSuchElementException;

import org.eclipse.core.runtime.Assert;

/**
 * A table for editing Map data: key/value pairs.
 * Users can add, delete and modify entries.  This
 * class manages the adding, deleting and editing
 * of items.
 */
public 
class
PropertyEditorTable
extends SetEditorTable
{
    /**
     * Map whose entry set serves as the base class's item set; it is replaced only through
     * setProperties.
     */
    private Map _properties;
    
    public static final int COLUMN_KEY   = 0;
    public static final int COLUMN_VALUE = 1;
    
    public 
    PropertyEditorTable(final Map elements)
    {
        super(elements.entrySet());
        _properties = elements;
    }
    
    public String
    getText(final Object item, final int columnIndex)
    {
        final Map.Entry me = (Map.Entry)item;
        // Any column other than the two constants yields null; key and value must be non-null
        // because toString is called on them.
        switch (columnIndex) {
            case COLUMN_KEY:   return me.getKey().toString();
            case COLUMN_VALUE: return me.getValue().toString();
        }
        return null;
    }
    
    private Map.Entry
    createEntry(final String key, final String value)
    {
        // When the key already exists, its current row is taken out of the table first, so the row
        // added or swapped in by the caller does not duplicate it.
        if (_properties.containsKey(key)) {
            for (final Object item : getItems()) {
                final Map.Entry entry = (Map.Entry)item;
                if (entry.getKey().equals(key)) {
                    _table_manager.removeItem(entry);
                    break;
                }
            }
        }
        _properties.put(key, value);
        // The put shows up in the entry-set view, so this scan finds the map's live entry for the
        // key; for example, after put("", "") it returns the entry with the empty key.
        for (final Object item : getItems()) {
            final Map.Entry entry = (Map.Entry)item;
            if (entry.getKey().equals(key))
                return entry;
        }
        throw new NoSuchElementException();
    }
    
    protected void
    changedValue(final Map.Entry entry, final String new_value)
    {
        entry.setValue(new_value);
    }

    @Override
    protected Object
    createNewRowElement()
    {
        return createEntry("", "");
    }
    
    public void
    textModified(final Object item, final int rowIndex, final int columnIndex, final String newText)
    {
        Map.Entry entry = (Map.Entry)item;
        switch (columnIndex) {
            case COLUMN_KEY: {
                if (entry.getKey().equals(newText)) {
                    return;
                }
                // A rename builds a new entry that carries the old value and swaps it into the
                // row, then removes the old entry from the set, which also removes the old key
                // from the map.
                final String value = entry.getValue().toString();
                final Map.Entry newentry = createEntry(newText, value);
                _table_manager.replaceItem(entry, newentry);
                getItems().remove(entry);
                entry = newentry;
                break;
            }
            case COLUMN_VALUE: {
                changedValue(entry, newText);
                break;
            }
        }

        // Example: clearing the key of an entry whose value is already empty leaves ("", ""), and
        // that entry is then removed from both the table and the map unless
        // setKeepBlankFields(true) was called.
        if (
                !_keep_blank_fields &&
                (((String)entry.getKey()).length() == 0) && (((String)entry.getValue()).length() == 0)
        ) {
            _table_manager.removeItem(entry);
            getItems().remove(entry);
        }
    }

    public void
    setProperties(final Map props)
    {
        Assert.isNotNull(props);
        // Passing the current map does nothing; any other map becomes the source, and its entry
        // set reaches the table through setItems.
        if (props == _properties) return;
        _properties = props;
        setItems(props.entrySet());
    }
}
