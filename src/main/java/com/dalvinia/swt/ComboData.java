/*
 * Pairs a pulldown cell's list of choices with its current choice; both are kept as given, and the
 * array is not copied.
 */
package com.dalvinia.swt;

/**
 * The choices of a pulldown table cell and the one currently selected.
 */
public class ComboData
{
    public ComboData(String[] items, String selection)
    {
        _items = items;
        _selection = selection;
    }

    public String[] getItems()
    {
        return _items;
    }

    public String getSelection()
    {
        return _selection;
    }

    private final String[] _items;
    private final String _selection;
}
