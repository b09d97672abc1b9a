package org.eclipse.nebula.widgets.xviewer.customize.dialog;

import java.util.List;

import org.eclipse.nebula.widgets.xviewer.XViewerColumn;
import org.eclipse.nebula.widgets.xviewer.customize.CustomizeData;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;

/**
 * Small stand-in for the Nebula XViewer library, written from its callers: the Filter tab: the search text matched against every shown cell.
 */
public class FilterCustomUISection implements CustomizeDialogUISection
{
  private Text _text;

  public String getName()
  {
    return "Filter";
  }

  public Control createSection(Composite parent)
  {
    _text = new Text(parent, SWT.BORDER | SWT.SINGLE);
    return _text;
  }

  public void readFromCustomData(CustomizeData data)
  {
    _text.setText(data.getFilterData().getFilterText());
  }

  public void saveToCustomData(CustomizeData data)
  {
    data.getFilterData().setFilterText(_text.getText());
  }

  public void columnVisibilityChanged(List<XViewerColumn> visible, List<XViewerColumn> hidden)
  {
  }
}
