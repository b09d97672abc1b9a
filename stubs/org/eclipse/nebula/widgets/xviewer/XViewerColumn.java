package org.eclipse.nebula.widgets.xviewer;

import java.util.Comparator;

/**
 * Small stand-in for the Nebula XViewer library, written from its callers: one column: id, title, width, alignment, shown flag, sort type or comparator, tooltip.
 */
public class XViewerColumn
{
  /** How the cell texts of a column sort. */
  public enum SortDataType
  {
    /**
     * Only String exists in this stub, whereas Nebula's SortDataType also has kinds such as Date,
     * Integer and Float.
     */
    String
  }

  private final String _id;
  private final String _name;
  private int _width;
  private final int _align;
  private boolean _show;
  private SortDataType _sort_type;
  private final boolean _multi_column_editable;
  private final String _tooltip;
  @SuppressWarnings("rawtypes")
  private Comparator _comparator;

  public XViewerColumn(String id, String name, int width, int align, boolean show, SortDataType sort_type,
      boolean multi_column_editable, String tooltip)
  {
    _id = id;
    _name = name;
    _width = width;
    _align = align;
    _show = show;
    _sort_type = sort_type;
    _multi_column_editable = multi_column_editable;
    _tooltip = tooltip;
  }

  public XViewerColumn copy()
  {
    XViewerColumn copy = new XViewerColumn(_id, _name, _width, _align, _show, _sort_type, _multi_column_editable, _tooltip);
    copy._comparator = _comparator;
    return copy;
  }

  public String getId()
  {
    return _id;
  }

  public String getName()
  {
    return _name;
  }

  public String getToolTip()
  {
    return _tooltip;
  }

  public int getAlign()
  {
    return _align;
  }

  public int getWidth()
  {
    return _width;
  }

  public void setWidth(int width)
  {
    _width = width;
  }

  public boolean isShow()
  {
    return _show;
  }

  public void setShow(boolean show)
  {
    _show = show;
  }

  public void setSortDataType(SortDataType sort_type)
  {
    _sort_type = sort_type;
  }

  @SuppressWarnings("rawtypes")
  public Comparator getComparator()
  {
    return _comparator;
  }

  /** Sorts the rows by comparing their elements rather than their cell texts. */
  @SuppressWarnings("rawtypes")
  public void setComparator(Comparator comparator)
  {
    _comparator = comparator;
  }
}
