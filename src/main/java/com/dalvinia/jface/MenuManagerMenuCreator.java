package com.dalvinia.jface;

import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.MenuManager;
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

    @Override
    protected void populateMenu(Menu menu)
    {
        _manager.update(true);
        for (IContributionItem item : _manager.getItems())
            if (item.isVisible())
                item.fill(menu, -1);
    }

    private final MenuManager _manager;
}
