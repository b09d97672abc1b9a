package org.eclipse.nebula.widgets.xviewer.customize.dialog;

import java.util.List;

import org.eclipse.nebula.widgets.xviewer.XViewerColumn;
import org.eclipse.nebula.widgets.xviewer.customize.CustomizeData;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;

/**
 * Small stand-in for the Nebula XViewer library, written from its callers: the Columns tab: a check per column for whether it is shown.
 */
public class ColumnsCustomUISection implements CustomizeDialogUISection
{
  private Table _table;

  public String getName()
  {
    return "Columns";
  }

  public Control createSection(Composite parent)
  {
    _table = new Table(parent, SWT.CHECK | SWT.BORDER | SWT.V_SCROLL);
    return _table;
  }

  public void readFromCustomData(CustomizeData data)
  {
    _table.removeAll();
    for (XViewerColumn column : data.getColumnData().getColumns())
    {
      TableItem item = new TableItem(_table, SWT.NONE);
      item.setText(column.getName());
      item.setData(column.getId());
      item.setChecked(column.isShow());
    }
  }

  public void saveToCustomData(CustomizeData data)
  {
    for (TableItem item : _table.getItems())
    {
      XViewerColumn column = data.getColumnData().getXColumn((String) item.getData());
      if (column != null)
        column.setShow(item.getChecked());
    }
  }

  public void columnVisibilityChanged(List<XViewerColumn> visible, List<XViewerColumn> hidden)
  {
  }
}
