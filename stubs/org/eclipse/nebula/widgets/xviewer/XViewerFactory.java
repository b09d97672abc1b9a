package org.eclipse.nebula.widgets.xviewer;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.nebula.widgets.xviewer.customize.CustomizeData;
import org.eclipse.nebula.widgets.xviewer.customize.IXViewerCustomizations;
import org.eclipse.nebula.widgets.xviewer.customize.XViewerCustomMenu;

/**
 * Small stand-in for the Nebula XViewer library, written from its callers: a factory holding the registered columns of one namespace; the default customization
 * shows them as registered.
 */
public abstract class XViewerFactory implements IXViewerFactory
{
  private final String _namespace;
  private final List<XViewerColumn> _columns = new ArrayList<XViewerColumn>();

  public XViewerFactory(String namespace)
  {
    _namespace = namespace;
  }

  public void registerColumns(XViewerColumn... columns)
  {
    for (XViewerColumn column : columns)
      _columns.add(column);
  }

  public String getNamespace()
  {
    return _namespace;
  }

  public List<XViewerColumn> getColumns()
  {
    return _columns;
  }

  public XViewerColumn getDefaultXViewerColumn(String id)
  {
    for (XViewerColumn column : _columns)
      if (column.getId().equals(id))
        return column;
    return null;
  }

  public CustomizeData createCustomizeData()
  {
    return new CustomizeData();
  }

  public CustomizeData getDefaultTableCustomizeData()
  {
    CustomizeData data = createCustomizeData();
    data.setName("Table Default");
    data.setGuid("default");
    for (XViewerColumn column : _columns)
      data.getColumnData().getColumns().add(column.copy());
    return data;
  }

  public IXViewerCustomizations getXViewerCustomizations()
  {
    return null;
  }

  public XViewerCustomMenu getXViewerCustomMenu()
  {
    return new XViewerCustomMenu();
  }

  public boolean isFilterUiAvailable()
  {
    return true;
  }

  public boolean isHeaderBarAvailable()
  {
    return true;
  }

  public boolean isSearchUiAvailable()
  {
    return true;
  }

  public boolean isLoadedStatusLabelAvailable()
  {
    return true;
  }

  public boolean isAdmin()
  {
    return false;
  }
}
