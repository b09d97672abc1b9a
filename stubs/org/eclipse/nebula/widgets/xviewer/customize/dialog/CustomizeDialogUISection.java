package org.eclipse.nebula.widgets.xviewer.customize.dialog;

import java.util.List;

import org.eclipse.nebula.widgets.xviewer.XViewerColumn;
import org.eclipse.nebula.widgets.xviewer.customize.CustomizeData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * Small stand-in for the Nebula XViewer library, written from its callers: one tab of the customization dialog, reading and writing its part of a
 * customization.
 */
public interface CustomizeDialogUISection
{
  String getName();

  Control createSection(Composite parent);

  void readFromCustomData(CustomizeData data);

  void saveToCustomData(CustomizeData data);

  void columnVisibilityChanged(List<XViewerColumn> visible, List<XViewerColumn> hidden);
}
