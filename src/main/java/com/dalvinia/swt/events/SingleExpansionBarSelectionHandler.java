/*
 * Keeps at most one item of an expand bar open and tracks it in _expanded. Expansion comes either
 * from setExpandedItem, called by code, or from the bar's expand events after attachTo. In both
 * cases the other items are collapsed and the tracked item is updated.
 */
package com.dalvinia.swt.events;

import org.eclipse.swt.events.ExpandAdapter;
import org.eclipse.swt.events.ExpandEvent;
import org.eclipse.swt.widgets.ExpandBar;
import org.eclipse.swt.widgets.ExpandItem;

/**
 * Keeps at most one item of an expand bar open: expanding one collapses the others.
 */
public class SingleExpansionBarSelectionHandler extends ExpandAdapter
{
    public void attachTo(ExpandBar bar)
    {
        bar.addExpandListener(this);
    }

    /** Expands item and collapses the others of its bar. */
    public void setExpandedItem(ExpandItem item)
    {
        // Every item of the bar is set, so exactly the given item ends up expanded.
        for (ExpandItem other : item.getParent().getItems())
            other.setExpanded(other == item);
        _expanded = item;
    }

    /** @return the open item, or null */
    public ExpandItem getExpandedItem()
    {
        // Follows the expand events: during an event the item's own state is not yet changed.
        return _expanded != null && !_expanded.isDisposed() ? _expanded : null;
    }

    @Override
    public void itemExpanded(ExpandEvent e)
    {
        // The bar opens the item itself after this event; setting it here would be undone.
        ExpandItem item = (ExpandItem) e.item;
        // Only the other items are collapsed here, leaving the bar to open the event's item.
        for (ExpandItem other : item.getParent().getItems())
            if (other != item)
                other.setExpanded(false);
        _expanded = item;
    }

    @Override
    public void itemCollapsed(ExpandEvent e)
    {
        // Only the tracked item's collapse clears it; collapsing another item leaves it unchanged.
        if (e.item == _expanded)
            _expanded = null;
    }

    private ExpandItem _expanded;
}
