package org.eclipse.nebula.widgets.xviewer;

import java.util.List;

import org.eclipse.nebula.widgets.xviewer.customize.CustomizeData;
import org.eclipse.nebula.widgets.xviewer.customize.IXViewerCustomizations;
import org.eclipse.nebula.widgets.xviewer.customize.XViewerCustomMenu;

/**
 * Small stand-in for the Nebula XViewer library, written from its callers: describes one kind of viewer: its columns, default and saved customizations and menu.
 */
public interface IXViewerFactory
{
  String getNamespace();

  List<XViewerColumn> getColumns();

  XViewerColumn getDefaultXViewerColumn(String id);

  CustomizeData createCustomizeData();

  CustomizeData getDefaultTableCustomizeData();

  IXViewerCustomizations getXViewerCustomizations();

  XViewerCustomMenu getXViewerCustomMenu();

  boolean isFilterUiAvailable();

  boolean isHeaderBarAvailable();

  boolean isSearchUiAvailable();

  boolean isLoadedStatusLabelAvailable();

  boolean isAdmin();
}
