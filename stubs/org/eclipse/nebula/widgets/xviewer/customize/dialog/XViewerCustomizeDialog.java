package org.eclipse.nebula.widgets.xviewer.customize.dialog;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.nebula.widgets.xviewer.XViewer;
import org.eclipse.nebula.widgets.xviewer.XViewerColumn;
import org.eclipse.nebula.widgets.xviewer.customize.CustomizeData;
import org.eclipse.nebula.widgets.xviewer.customize.CustomizeManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Text;

/**
 * Small stand-in for the Nebula XViewer library, written from its callers: edits a copy of the viewer's current customization, one tab per section; OK applies
 * it, and saves it as a new customization when it was given a new name.
 */
public class XViewerCustomizeDialog extends Dialog
{
  private final XViewer _viewer;
  private final CustomizeDialogUISection[] _sections;
  private CustomizeData _data;
  private Text _name;

  public XViewerCustomizeDialog(XViewer viewer, CustomizeDialogUISection[] sections)
  {
    super(viewer.getTree().getShell());
    setShellStyle(getShellStyle() | SWT.RESIZE);
    _viewer = viewer;
    _sections = sections;
  }

  @Override
  protected void configureShell(Shell shell)
  {
    super.configureShell(shell);
    shell.setText("Customize Table");
  }

  @Override
  protected Control createDialogArea(Composite parent)
  {
    Composite area = (Composite) super.createDialogArea(parent);
    area.setLayout(new GridLayout(2, false));
    CustomizeManager mgr = _viewer.getCustomizeMgr();
    _data = mgr.copy(mgr.getCurrentCustData());
    new Label(area, SWT.NONE).setText("Name:");
    _name = new Text(area, SWT.BORDER);
    _name.setText(_data.getName());
    _name.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
    TabFolder tabs = new TabFolder(area, SWT.TOP);
    tabs.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
    List<XViewerColumn> visible = new ArrayList<XViewerColumn>();
    List<XViewerColumn> hidden = new ArrayList<XViewerColumn>();
    for (XViewerColumn column : _data.getColumnData().getColumns())
      (column.isShow() ? visible : hidden).add(column);
    for (CustomizeDialogUISection section : _sections)
    {
      TabItem tab = new TabItem(tabs, SWT.NONE);
      tab.setText(section.getName());
      tab.setControl(section.createSection(tabs));
      section.readFromCustomData(_data);
      section.columnVisibilityChanged(visible, hidden);
    }
    return area;
  }

  @Override
  protected void okPressed()
  {
    CustomizeManager mgr = _viewer.getCustomizeMgr();
    for (CustomizeDialogUISection section : _sections)
      section.saveToCustomData(_data);
    String name = _name.getText().trim();
    if (!name.isEmpty() && !name.equals(_data.getName()))
    {
      _data.setName(name);
      _data.setGuid(UUID.randomUUID().toString());
      try
      {
        mgr.saveCustomization(_data);
      }
      catch (Exception e)
      {
        MessageDialog.openError(getShell(), "Customize Table", e.toString());
      }
    }
    mgr.loadCustomization(_data);
    super.okPressed();
  }
}
