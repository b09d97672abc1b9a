/*
 * Holds one column's settings as the constructors set them; every constructor ends in the one that
 * takes a description. Title, hidden and minimum width may change later. Numeric is fixed only by
 * the constructor that takes it. The content measures numChars and length are written afterwards
 * by whatever measures the column.
 */
package com.dalvinia.swt;

/**
 * Describes one column built by ColumnManager/TableManager: title, sizing and editing flags.
 * Widths are in pixels; numChars is the widest content seen, in characters.
 */
public class ColumnData
{
    /** A read-only column starting at its minimum width. */
    public ColumnData(String title, boolean hidden, int min_width, boolean sortable, boolean fill_remaining_space,
                      boolean show_max, int alignment)
    {
        // The initial size equals min_width, and the column is not editable.
        this(title, hidden, min_width, sortable, fill_remaining_space, show_max, alignment, false, min_width);
    }

    public ColumnData(String title, boolean hidden, int min_width, boolean sortable, boolean fill_remaining_space,
                      boolean show_max, int alignment, boolean editable, int initial_size)
    {
        this(title, null, hidden, min_width, sortable, fill_remaining_space, show_max, alignment, editable, initial_size);
    }

    /** pulldown marks a column edited through a combo rather than text; numeric restricts text edits to numbers. */
    public ColumnData(String title, boolean hidden, int min_width, boolean sortable, boolean fill_remaining_space,
                      boolean show_max, int alignment, boolean editable, int initial_size, boolean pulldown, boolean numeric)
    {
        // The description is null on this path.
        this(title, null, hidden, min_width, sortable, fill_remaining_space, show_max, alignment, editable, initial_size);
        // A pulldown column is never numeric, whatever numeric says, and the pulldown flag itself
        // is not stored.
        _numeric = numeric && !pulldown;
    }

    /**
     * Every other constructor ends here; numeric stays false unless the pulldown constructor sets
     * it afterwards.
     */
    public ColumnData(String title, String description, boolean hidden, int min_width, boolean sortable,
                      boolean fill_remaining_space, boolean show_max, int alignment, boolean editable, int initial_size)
    {
        _title = title;
        _description = description;
        _hidden = hidden;
        _min_width = min_width;
        _sortable = sortable;
        _fill = fill_remaining_space;
        _show_max = show_max;
        _alignment = alignment;
        _editable = editable;
        _initial_size = initial_size;
    }

    public String getTitle()
    {
        return _title;
    }

    public void setTitle(String title)
    {
        _title = title;
    }

    public String getDescription()
    {
        return _description;
    }

    public boolean isHidden()
    {
        return _hidden;
    }

    public void setHidden(boolean hidden)
    {
        _hidden = hidden;
    }

    public int getMinWidth()
    {
        return _min_width;
    }

    public void setMinWidth(int width)
    {
        _min_width = width;
    }

    public boolean isSortable()
    {
        return _sortable;
    }

    public boolean shouldFillRemainingSpace()
    {
        return _fill;
    }

    public boolean isShowMax()
    {
        return _show_max;
    }

    public int getAlignment()
    {
        return _alignment;
    }

    public boolean getEditable()
    {
        return _editable;
    }

    public boolean isNumeric()
    {
        return _numeric;
    }

    public int getInitialSize()
    {
        return _initial_size;
    }

    /**
     * Stays 0 until setNumChars is called.
     */
    public int getNumChars()
    {
        return _num_chars;
    }

    public void setNumChars(int chars)
    {
        _num_chars = chars;
    }

    /** The width computed from the content, in pixels. */
    public void setLength(int length)
    {
        _length = length;
    }

    public String toString()
    {
        // Shows only the title and the content width.
        return "ColumnData[" + _title + ", length=" + _length + "]";
    }

    /**
     * Not final because setTitle may rename the column.
     */
    private String _title;
    private final String _description;
    private boolean _hidden;
    private int _min_width;
    private final boolean _sortable;
    private final boolean _fill;
    private final boolean _show_max;
    private final int _alignment;
    private final boolean _editable;
    /**
     * Not final because the pulldown constructor sets it after chaining.
     */
    private boolean _numeric;
    private final int _initial_size;
    private int _num_chars;
    /**
     * The content width in pixels, set by setLength and read only by toString.
     */
    private int _length;
}
