package com.dalvinia.swt;

/**
 * Holds custom properties for a text (from a cell)
 * 
 * 
 */
public class TextData
{

    /**
     * Default constructor
     * 
     * @param columnIdx
     * @param numeric
     */
    public TextData(Integer columnIdx, boolean numeric)
    {
        // The column index is boxed and may be null; this class never checks it.
        _numericOnly = numeric;
        _columnIndex = columnIdx;
    }

    /**
     * Returns if the text is numeric only or not
     * 
     * @return true if the text is numeric only
     */
    public boolean isNumeric()
    {
        return _numericOnly;
    }

    /**
     * Gets the column index
     * 
     * @return {@link Integer}
     */
    public Integer getColumnIndex()
    {
        return _columnIndex;
    }

    /**
     * Sets the column index
     * 
     * @param idx
     *            {@link Integer} the new column index
     */
    public void setColumnIndex(Integer idx)
    {
        _columnIndex = idx;
    }

    @Override
    public String toString()
    {
        return new String("TextData: Column Index=" + _columnIndex + " Is Numeric=" + _numericOnly);
    }

    /**
     * Fixed at construction; only the column index can change afterwards.
     */
    private boolean _numericOnly;
    private Integer _columnIndex;
}
