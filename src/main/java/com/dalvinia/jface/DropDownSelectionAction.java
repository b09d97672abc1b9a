/*
 * A workbench pulldown delegate that opens its menu when the toolbar button itself is clicked.
 * runWithEvent takes the menu from getMenu for the item's toolbar and shows it just below the
 * item. run, init and selectionChanged do nothing.
 */
package com.dalvinia.jface;

import org.eclipse.jface.action.IAction;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.ui.IActionDelegate2;
import org.eclipse.ui.IWorkbenchWindowPulldownDelegate2;

/**
 * A toolbar pull-down action whose button, when clicked (not only its arrow), opens the
 * drop-down menu that subclasses fill in populateMenu.
 */
public abstract class DropDownSelectionAction extends BaseMenuCreator implements IWorkbenchWindowPulldownDelegate2, IActionDelegate2
{
    public void run(IAction action)
    {
    }

    public void runWithEvent(IAction action, Event event)
    {
        // Only a ToolItem has toolbar bounds to anchor the menu, so events from any other widget
        // are ignored.
        if (!(event.widget instanceof ToolItem))
            return;
        ToolItem item = (ToolItem) event.widget;
        Menu menu = getMenu(item.getParent());
        Rectangle bounds = item.getBounds();
        // This is the item's bottom-left corner, converted from toolbar coordinates to display
        // coordinates, because a pop-up menu's location is given in display coordinates.
        Point p = item.getParent().toDisplay(bounds.x, bounds.y + bounds.height);
        menu.setLocation(p);
        menu.setVisible(true);
    }

    public void init(IAction action)
    {
    }

    /** Left to subclasses; the default ignores selections. */
    public void selectionChanged(IAction action, org.eclipse.jface.viewers.ISelection selection)
    {
    }

}
