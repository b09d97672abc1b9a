package org.eclipse.nebula.widgets.xviewer.customize.dialog;

import java.util.List;

import org.eclipse.nebula.widgets.xviewer.XViewerColumn;
import org.eclipse.nebula.widgets.xviewer.customize.CustomizeData;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.TableEditor;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

/**
 * Small stand-in for the Nebula XViewer library, written from its callers: the Column Filter tab: a search text per column.
 */
public class ColumnFilterCustomUISection implements CustomizeDialogUISection
{
  private Table _table;

  public String getName()
  {
    return "Column Filter";
  }

  public Control createSection(Composite parent)
  {
    _table = new Table(parent, SWT.BORDER | SWT.V_SCROLL | SWT.FULL_SELECTION);
    _table.setHeaderVisible(true);
    new TableColumn(_table, SWT.LEFT).setWidth(150);
    new TableColumn(_table, SWT.LEFT).setWidth(250);
    return _table;
  }

  public void readFromCustomData(CustomizeData data)
  {
    _table.removeAll();
    for (XViewerColumn column : data.getColumnData().getColumns())
    {
      TableItem item = new TableItem(_table, SWT.NONE);
      item.setData(column.getId());
      item.setText(0, column.getName());
      String text = data.getColumnFilterData().getFilterText(column.getId());
      Text editor_text = new Text(_table, SWT.NONE);
      editor_text.setText(text == null ? "" : text);
      editor_text.addModifyListener(e -> item.setText(1, editor_text.getText()));
      item.setText(1, editor_text.getText());
      TableEditor editor = new TableEditor(_table);
      editor.grabHorizontal = true;
      editor.setEditor(editor_text, item, 1);
    }
  }

  public void saveToCustomData(CustomizeData data)
  {
    for (TableItem item : _table.getItems())
      data.getColumnFilterData().setFilterText((String) item.getData(), item.getText(1));
  }

  public void columnVisibilityChanged(List<XViewerColumn> visible, List<XViewerColumn> hidden)
  {
  }
}
