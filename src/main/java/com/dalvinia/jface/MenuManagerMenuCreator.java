/*
 * Builds drop-down menus from a MenuManager. A manager with removeAllWhenShown hands out its own
 * context menu and is disposed along with this creator. For any other manager, the menu from the
 * base class is filled by copying the manager's visible items into it.
 */
package com.dalvinia.jface;

import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;

/**
 * Fills drop-down menus from a MenuManager's contributions.
 */
public class MenuManagerMenuCreator extends BaseMenuCreator
{
    public MenuManagerMenuCreator(MenuManager manager)
    {
        _manager = manager;
    }

    /**
     * A manager that is emptied and refilled by its listeners each time it is shown does so only
     * for its own menu, so that menu is the drop-down.
     */
    @Override
    public Menu getMenu(Control parent)
    {
        if (_manager.getRemoveAllWhenShown())
            return _manager.createContextMenu(parent);
        return super.getMenu(parent);
    }

    @Override
    public void dispose()
    {
        super.dispose();
        if (_manager.getRemoveAllWhenShown())
            _manager.dispose();
    }

    @Override
    protected void populateMenu(Menu menu)
    {
        // update(true) forces the manager to bring its items up to date before they are copied.
        _manager.update(true);
        for (IContributionItem item : _manager.getItems())
            if (item.isVisible())
                item.fill(menu, -1);
    }

    private final MenuManager _manager;
}
