package org.eclipse.nebula.widgets.xviewer.customize;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.nebula.widgets.xviewer.XViewer;

/**
 * Small stand-in for the Nebula XViewer library, written from its callers: the viewer's context menu: table properties (the customization dialog), filter by
 * column, clear all filters, clear all sorting.
 */
public class XViewerCustomMenu
{
  protected XViewer xViewer;
  protected Action tableProperties;
  protected Action filterByColumn;
  protected Action clearAllFilters;
  protected Action clearAllSorting;

  public void init(XViewer viewer)
  {
    xViewer = viewer;
    setupActions();
    MenuManager mm = viewer.getMenuManager();
    mm.setRemoveAllWhenShown(true);
    mm.addMenuListener(m -> setupMenuForTable());
  }

  /**
   * This stub's menu holds only these four actions, while the Nebula XViewer menu offers more
   * entries, such as copy and report actions.
   */
  protected void setupMenuForTable()
  {
    MenuManager mm = xViewer.getMenuManager();
    mm.add(tableProperties);
    mm.add(filterByColumn);
    mm.add(clearAllFilters);
    mm.add(clearAllSorting);
  }

  protected void setupActions()
  {
    tableProperties = new Action("Table Customization...")
    {
      @Override
      public void run()
      {
        xViewer.getCustomizeMgr().handleTableCustomization();
      }
    };
    filterByColumn = new Action("Filter by Column...")
    {
      @Override
      public void run()
      {
        // Filter by Column opens the whole customization dialog in this stub, unlike Nebula, whose
        // action prompts for a column filter directly.
        xViewer.getCustomizeMgr().handleTableCustomization();
      }
    };
    clearAllFilters = new Action("Clear All Filters")
    {
      @Override
      public void run()
      {
        CustomizeData data = xViewer.getCustomizeMgr().getCurrentCustData();
        data.getFilterData().setFilterText("");
        data.getColumnFilterData().clear();
        xViewer.getCustomizeMgr().loadCustomization(data);
      }
    };
    clearAllSorting = new Action("Clear All Sorting")
    {
      @Override
      public void run()
      {
        CustomizeData data = xViewer.getCustomizeMgr().getCurrentCustData();
        data.getSortingData().getSortingNames().clear();
        xViewer.getCustomizeMgr().loadCustomization(data);
      }
    };
  }
}
