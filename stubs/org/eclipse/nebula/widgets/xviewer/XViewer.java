package org.eclipse.nebula.widgets.xviewer;

import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.IBaseLabelProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.nebula.widgets.xviewer.customize.CustomizeManager;
import org.eclipse.nebula.widgets.xviewer.customize.CustomizeManagerListener;
import org.eclipse.nebula.widgets.xviewer.customize.dialog.ColumnFilterCustomUISection;
import org.eclipse.nebula.widgets.xviewer.customize.dialog.ColumnsCustomUISection;
import org.eclipse.nebula.widgets.xviewer.customize.dialog.CustomizeDialogUISection;
import org.eclipse.nebula.widgets.xviewer.customize.dialog.FilterCustomUISection;
import org.eclipse.nebula.widgets.xviewer.customize.dialog.SortCustomUISection;
import org.eclipse.nebula.widgets.xviewer.customize.dialog.XViewerCustomizeDialog;
import org.eclipse.nebula.widgets.xviewer.util.XViewerException;
import org.eclipse.swt.widgets.Composite;

/**
 * Small stand-in for the Nebula XViewer library, written from its callers: a TreeViewer whose columns, sorting and filters come from the current customization
 * held by its {@link CustomizeManager}, with a context menu from the factory.
 */
public class XViewer extends TreeViewer
{
  private final IXViewerFactory _factory;
  private final CustomizeManager _customize_mgr;
  private final XViewerTextFilter _text_filter;
  private final MenuManager _menu_manager = new MenuManager();

  public XViewer(Composite parent, int style, IXViewerFactory factory)
  {
    super(parent, style);
    _factory = factory;
    try
    {
      _customize_mgr = initializeCustomizeManager(factory);
    }
    catch (XViewerException e)
    {
      throw new IllegalStateException(e);
    }
    _text_filter = getXViewerTextFilter();
    addFilter(_text_filter);
    factory.getXViewerCustomMenu().init(this);
    getTree().setMenu(_menu_manager.createContextMenu(getTree()));
    _customize_mgr.loadCustomization(_customize_mgr.getDefaultCustData());
  }

  protected CustomizeManager initializeCustomizeManager(IXViewerFactory factory) throws XViewerException
  {
    return new CustomizeManager(this, factory);
  }

  public XViewerTextFilter getXViewerTextFilter()
  {
    return new XViewerTextFilter(this);
  }

  /** The filter in use, refreshed from each loaded customization. */
  public XViewerTextFilter getTextFilter()
  {
    return _text_filter;
  }

  public XViewerCustomizeDialog createCustomizeDialog()
  {
    return new XViewerCustomizeDialog(this, new CustomizeDialogUISection[] { new ColumnsCustomUISection(),
        new SortCustomUISection(), new FilterCustomUISection(), new ColumnFilterCustomUISection() });
  }

  public IXViewerFactory getXViewerFactory()
  {
    return _factory;
  }

  public CustomizeManager getCustomizeMgr()
  {
    return _customize_mgr;
  }

  public MenuManager getMenuManager()
  {
    return _menu_manager;
  }

  public void addCustomizeManagerListener(CustomizeManagerListener listener)
  {
    _customize_mgr.addCustomizeManagerListener(listener);
  }

  /** Whether a message shown when the filters hide every row is drawn in red. */
  protected boolean showAllItemsFilteredMessageInRed()
  {
    return true;
  }

  /** The text of {@code element} in the shown column at {@code column_index}. */
  public String getColumnText(Object element, int column_index)
  {
    IBaseLabelProvider provider = getLabelProvider();
    if (provider instanceof ITableLabelProvider)
      return ((ITableLabelProvider) provider).getColumnText(element, column_index);
    if (provider instanceof ILabelProvider && column_index == 0)
      return ((ILabelProvider) provider).getText(element);
    return null;
  }
}
