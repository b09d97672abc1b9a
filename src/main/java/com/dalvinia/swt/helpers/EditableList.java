/*
 * Edits a set of strings in a one-column table. getItems holds the set, and each edit in
 * textModified removes the old string, then either drops the row or stores the new text and swaps
 * the row's element. Duplicate text is merged into one row.
 */
package com.dalvinia.swt.helpers;

import java.util.Set;

/**
 * A one-column table editing a set of strings in place: new rows start blank and are edited at
 * once; an edit replaces the old string, and a blank edit removes the row unless blank fields are
 * kept.
 */
public class EditableList extends SetEditorTable
{
    public EditableList(Set items)
    {
        super(items);
    }

    public void setKeepBlankFields(boolean keep)
    {
        _keep_blank_fields = keep;
    }

    /**
     * Adds a string to the set.
     *
     * @return false if it was already there
     */
    @SuppressWarnings("unchecked")
    public boolean addItem(String item)
    {
        return getItems().add(item);
    }

    @Override
    protected Object createNewRowElement()
    {
        return "";
    }

    public String getText(Object item, int column)
    {
        return item == null ? "" : item.toString();
    }

    /**
     * Example: with {"a","b"} and "a" edited to "b": "a" is removed, "b" is already there so its
     * row is removed, the add leaves the set {"b"}, and the "a" row now shows "b".
     */
    public void textModified(Object item, int row, int column, String text)
    {
        getItems().remove(item);
        // A blank edit drops both the string and its row unless setKeepBlankFields(true) was
        // called.
        if (text.length() == 0 && !_keep_blank_fields)
        {
            _table_manager.removeItem(item);
        }
        else
        {
            if (getItems().contains(text))
                _table_manager.removeItem(text);
            addItem(text);
            _table_manager.replaceItem(item, text);
        }
        // Runs for every path, including blank removal.
        dataChanged();
    }
}
