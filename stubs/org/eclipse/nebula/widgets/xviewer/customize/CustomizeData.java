package org.eclipse.nebula.widgets.xviewer.customize;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.nebula.widgets.xviewer.XViewerColumn;
import org.eclipse.nebula.widgets.xviewer.util.internal.XmlUtil;
import org.eclipse.swt.SWT;

/**
 * Small stand-in for the Nebula XViewer library, written from its callers: one named customization (columns with width and visibility, sorting, search text,
 * column filters), kept as XML. Columns read from XML carry id, width and visibility only; the
 * manager completes them from the factory's columns.
 */
public class CustomizeData
{
  private static final Pattern COLUMN = Pattern.compile("<xCol>(.*?)</xCol>", Pattern.DOTALL);
  private static final Pattern COLUMN_FILTER = Pattern.compile("<colFilter>(.*?)</colFilter>", Pattern.DOTALL);

  private String _name = "";
  private String _guid = UUID.randomUUID().toString();
  private final ColumnData _column_data = new ColumnData();
  private final SortingData _sorting_data = new SortingData();
  private final FilterData _filter_data = new FilterData();
  private final ColumnFilterData _column_filter_data = new ColumnFilterData();

  public CustomizeData()
  {
  }

  public CustomizeData(String xml)
  {
    setFromXml(xml);
  }

  public String getName()
  {
    return _name;
  }

  public void setName(String name)
  {
    _name = name;
  }

  public String getGuid()
  {
    return _guid;
  }

  public void setGuid(String guid)
  {
    _guid = guid;
  }

  public ColumnData getColumnData()
  {
    return _column_data;
  }

  public SortingData getSortingData()
  {
    return _sorting_data;
  }

  public FilterData getFilterData()
  {
    return _filter_data;
  }

  public ColumnFilterData getColumnFilterData()
  {
    return _column_filter_data;
  }

  @Override
  public String toString()
  {
    return _name;
  }

  public String getXml(boolean visible_columns_only)
  {
    StringBuilder sb = new StringBuilder("<XTreeProperties>");
    tag(sb, "name", _name);
    tag(sb, "guid", _guid);
    for (XViewerColumn column : _column_data.getColumns())
    {
      if (visible_columns_only && !column.isShow())
        continue;
      sb.append("<xCol>");
      tag(sb, "id", column.getId());
      tag(sb, "width", Integer.toString(column.getWidth()));
      tag(sb, "show", Boolean.toString(column.isShow()));
      sb.append("</xCol>");
    }
    tag(sb, "sort", String.join(";", _sorting_data.getSortingNames()));
    tag(sb, "filter", _filter_data.getFilterText());
    for (String id : _column_filter_data.getColIds())
    {
      sb.append("<colFilter>");
      tag(sb, "id", id);
      tag(sb, "text", _column_filter_data.getFilterText(id));
      sb.append("</colFilter>");
    }
    return sb.append("</XTreeProperties>").toString();
  }

  public void setFromXml(String xml)
  {
    _name = text(xml, "name");
    String guid = text(xml, "guid");
    if (!guid.isEmpty())
      _guid = guid;
    _column_data.getColumns().clear();
    Matcher m = COLUMN.matcher(xml);
    while (m.find())
      _column_data.getColumns().add(new XViewerColumn(text(m.group(1), "id"), text(m.group(1), "id"),
          Integer.parseInt(text(m.group(1), "width")), SWT.LEFT, Boolean.parseBoolean(text(m.group(1), "show")), null,
          false, null));
    _sorting_data.getSortingNames().clear();
    for (String name : text(xml, "sort").split(";"))
      if (!name.isEmpty())
        _sorting_data.addSortingName(name);
    _filter_data.setFilterText(text(xml, "filter"));
    _column_filter_data.clear();
    m = COLUMN_FILTER.matcher(xml);
    while (m.find())
      _column_filter_data.setFilterText(text(m.group(1), "id"), text(m.group(1), "text"));
  }

  private static void tag(StringBuilder sb, String tag, String value)
  {
    sb.append('<').append(tag).append('>').append(XmlUtil.escape(value)).append("</").append(tag).append('>');
  }

  private static String text(String xml, String tag)
  {
    String data = XmlUtil.getTagData(xml, tag);
    return data == null ? "" : XmlUtil.unescape(data);
  }

  /** The columns of a customization, in display order. */
  public static class ColumnData
  {
    private final List<XViewerColumn> _columns = new ArrayList<XViewerColumn>();

    public List<XViewerColumn> getColumns()
    {
      return _columns;
    }

    public XViewerColumn getXColumn(String id)
    {
      for (XViewerColumn column : _columns)
        if (column.getId().equals(id))
          return column;
      return null;
    }
  }

  /** The ids of the columns sorted on, most significant first. */
  public static class SortingData
  {
    private final List<String> _names = new ArrayList<String>();

    public List<String> getSortingNames()
    {
      return _names;
    }

    public void addSortingName(String id)
    {
      if (!_names.contains(id))
        _names.add(id);
    }

    public void removeSortingName(String id)
    {
      _names.remove(id);
    }
  }

  /** The search text matched against every shown cell. */
  public static class FilterData
  {
    private String _text = "";

    public String getFilterText()
    {
      return _text;
    }

    public void setFilterText(String text)
    {
      _text = text == null ? "" : text;
    }
  }

  /** One search text per column id. */
  public static class ColumnFilterData
  {
    private final Map<String, String> _filters = new LinkedHashMap<String, String>();

    public List<String> getColIds()
    {
      return new ArrayList<String>(_filters.keySet());
    }

    public String getFilterText(String id)
    {
      return _filters.get(id);
    }

    /** Sets the column's filter; an empty text removes it. */
    public void setFilterText(String id, String text)
    {
      if (text == null || text.isEmpty())
        _filters.remove(id);
      else
        _filters.put(id, text);
    }

    public void clear()
    {
      _filters.clear();
    }
  }
}
