/*
 * Remembers two field names and matches them, ignoring case, against the current field list.
 */
package com.dalvinia.swt;

/**
 * Picks which dataset field to preselect: the field the user chose last, else the one matching
 * the name hint, else the first.
 */
class FieldSelectionAssistant
{
    void setUserSelectedField(String field)
    {
        _user_field = field;
    }

    void setFieldNameHint(String hint)
    {
        _hint = hint;
    }

    /** @return the index in fields to select */
    int suggestField(String[] fields)
    {
        // The user's choice wins over the hint; for example, fields {"Name", "Id"} with user field
        // "id" give 1. When neither matches, and also for an empty array, the result is 0.
        int index = indexOf(fields, _user_field);
        if (index < 0)
            index = indexOf(fields, _hint);
        return Math.max(index, 0);
    }

    private static int indexOf(String[] fields, String name)
    {
        if (name == null)
            return -1;
        for (int i = 0; i < fields.length; i++)
            if (fields[i].equalsIgnoreCase(name))
                return i;
        return -1;
    }

    private String _user_field;
    private String _hint;
}
