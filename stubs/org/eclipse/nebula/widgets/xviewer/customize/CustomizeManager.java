package org.eclipse.nebula.widgets.xviewer.customize;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.nebula.widgets.xviewer.IXViewerFactory;
import org.eclipse.nebula.widgets.xviewer.XViewer;
import org.eclipse.nebula.widgets.xviewer.XViewerColumn;
import org.eclipse.nebula.widgets.xviewer.util.XViewerException;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.TreeColumn;

/**
 * Small stand-in for the Nebula XViewer library, written from its callers: holds a viewer's current customization and applies it: one tree column per shown
 * column, rows sorted on the sorting columns, the text filter updated; column header clicks sort.
 */
public class CustomizeManager
{
  protected final XViewer xViewer;
  protected final IXViewerFactory xViewerFactory;
  private CustomizeData _current;
  private final List<XViewerColumn> _shown = new ArrayList<XViewerColumn>();
  private final List<CustomizeManagerListener> _listeners = new CopyOnWriteArrayList<CustomizeManagerListener>();

  public CustomizeManager(XViewer viewer, IXViewerFactory factory)
  {
    xViewer = viewer;
    xViewerFactory = factory;
  }

  public void addCustomizeManagerListener(CustomizeManagerListener listener)
  {
    _listeners.add(listener);
  }

  public CustomizeData getCurrentCustData()
  {
    return _current;
  }

  public CustomizeData getCurrentCustomization()
  {
    return _current;
  }

  public CustomizeData getTableDefaultCustData()
  {
    return xViewerFactory.getDefaultTableCustomizeData();
  }

  /** The user's default customization, else the table default. */
  public CustomizeData getDefaultCustData()
  {
    IXViewerCustomizations customizations = xViewerFactory.getXViewerCustomizations();
    try
    {
      CustomizeData data = customizations == null ? null : customizations.getUserDefaultCustData();
      if (data != null)
        return data;
    }
    catch (XViewerException e)
    {
      // falls back to the table default
    }
    return getTableDefaultCustData();
  }

  public List<CustomizeData> getSavedCustDatas() throws Exception
  {
    IXViewerCustomizations customizations = xViewerFactory.getXViewerCustomizations();
    return customizations == null ? new ArrayList<CustomizeData>() : customizations.getSavedCustDatas();
  }

  public void saveCustomization(CustomizeData data) throws Exception
  {
    xViewerFactory.getXViewerCustomizations().saveCustomization(data);
    for (CustomizeManagerListener l : _listeners)
      l.customizationSaved(data);
  }

  public void deleteCustomization(CustomizeData data) throws Exception
  {
    xViewerFactory.getXViewerCustomizations().deleteCustomization(data);
    for (CustomizeManagerListener l : _listeners)
      l.customizationRemoved(data);
  }

  /** An independent copy of {@code data}, made by the factory. */
  public CustomizeData copy(CustomizeData data)
  {
    CustomizeData copy = xViewerFactory.createCustomizeData();
    copy.setFromXml(data.getXml(false));
    return copy;
  }

  /** Opens the customization dialog; OK applies the edited copy. */
  public void handleTableCustomization()
  {
    xViewer.createCustomizeDialog().open();
  }

  public void loadCustomization(CustomizeData data)
  {
    _current = data;
    List<XViewerColumn> columns = data.getColumnData().getColumns();
    for (int i = 0; i < columns.size(); i++)
    {
      XViewerColumn stored = columns.get(i);
      XViewerColumn known = xViewerFactory.getDefaultXViewerColumn(stored.getId());
      if (known != null && known != stored && stored.getName().equals(stored.getId()))
      {
        XViewerColumn full = known.copy();
        full.setWidth(stored.getWidth());
        full.setShow(stored.isShow());
        columns.set(i, full);
      }
    }
    _shown.clear();
    for (XViewerColumn column : columns)
      if (column.isShow())
        _shown.add(column);
    xViewer.getTree().setRedraw(false);
    for (TreeColumn tc : xViewer.getTree().getColumns())
      tc.dispose();
    for (final XViewerColumn column : _shown)
    {
      TreeColumn tc = new TreeColumn(xViewer.getTree(), column.getAlign() == 0 ? SWT.LEFT : column.getAlign());
      tc.setText(column.getName());
      tc.setWidth(column.getWidth());
      tc.setToolTipText(column.getToolTip());
      tc.addListener(SWT.Resize, e -> column.setWidth(tc.getWidth()));
      tc.addListener(SWT.Selection, e -> sortBy(column.getId()));
    }
    xViewer.getTree().setRedraw(true);
    xViewer.setComparator(data.getSortingData().getSortingNames().isEmpty() ? null : new ColumnComparator());
    xViewer.getTextFilter().update();
    xViewer.refresh();
  }

  private void sortBy(String id)
  {
    List<String> names = _current.getSortingData().getSortingNames();
    names.remove(id);
    names.add(0, id);
    loadCustomization(_current);
  }

  public List<XViewerColumn> getCurrentTableColumns()
  {
    return _shown;
  }

  public XViewerColumn getCurrentTableColumn(String id)
  {
    return _current.getColumnData().getXColumn(id);
  }

  /** The tree column index of {@code column}, or -1 when it is not shown. */
  public int getColumnNumFromXViewerColumn(XViewerColumn column)
  {
    for (int i = 0; i < _shown.size(); i++)
      if (_shown.get(i).getId().equals(column.getId()))
        return i;
    return -1;
  }

  public CustomizeData.ColumnFilterData getColumnFilterData()
  {
    return _current.getColumnFilterData();
  }

  /** Sorts on the sorting columns in turn: by their comparator, else by cell text. */
  private class ColumnComparator extends ViewerComparator
  {
    @SuppressWarnings("unchecked")
    @Override
    public int compare(Viewer viewer, Object a, Object b)
    {
      for (String id : _current.getSortingData().getSortingNames())
      {
        XViewerColumn column = getCurrentTableColumn(id);
        if (column == null)
          continue;
        int result;
        Comparator<Object> comparator = column.getComparator();
        if (comparator != null)
          result = comparator.compare(a, b);
        else
        {
          int index = getColumnNumFromXViewerColumn(column);
          if (index < 0)
            continue;
          String ta = xViewer.getColumnText(a, index);
          String tb = xViewer.getColumnText(b, index);
          result = String.CASE_INSENSITIVE_ORDER.compare(ta == null ? "" : ta, tb == null ? "" : tb);
        }
        if (result != 0)
          return result;
      }
      return 0;
    }
  }
}
