package org.eclipse.nebula.widgets.xviewer.customize.dialog;

import java.util.List;

import org.eclipse.nebula.widgets.xviewer.XViewerColumn;
import org.eclipse.nebula.widgets.xviewer.customize.CustomizeData;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * Small stand-in for the Nebula XViewer library, written from its callers: the Sorter tab: the column the rows are sorted on (or none).
 */
public class SortCustomUISection implements CustomizeDialogUISection
{
  private Combo _combo;
  private List<XViewerColumn> _columns;

  public String getName()
  {
    return "Sorter";
  }

  public Control createSection(Composite parent)
  {
    _combo = new Combo(parent, SWT.READ_ONLY);
    return _combo;
  }

  public void readFromCustomData(CustomizeData data)
  {
    _columns = data.getColumnData().getColumns();
    List<String> names = data.getSortingData().getSortingNames();
    _combo.removeAll();
    _combo.add("");
    _combo.select(0);
    for (XViewerColumn column : _columns)
    {
      _combo.add(column.getName());
      if (!names.isEmpty() && names.get(0).equals(column.getId()))
        _combo.select(_combo.getItemCount() - 1);
    }
  }

  public void saveToCustomData(CustomizeData data)
  {
    List<String> names = data.getSortingData().getSortingNames();
    int index = _combo.getSelectionIndex();
    if (index <= 0)
      names.clear();
    else
    {
      String id = _columns.get(index - 1).getId();
      names.remove(id);
      names.add(0, id);
    }
  }

  public void columnVisibilityChanged(List<XViewerColumn> visible, List<XViewerColumn> hidden)
  {
  }
}
