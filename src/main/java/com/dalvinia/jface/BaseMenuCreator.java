/*
 * Caches one drop-down menu per parent widget in an identity map and builds each one lazily
 * through the subclass's populateMenu. The getMenu overloads look up or create the menu for a
 * control, menu or menu item, and initializeMenu records the pair and hooks two dispose listeners.
 * Those listeners keep the map and the widgets in step: a disposed parent takes its menu with it,
 * and a disposed menu drops its entry. disposeMenuContents tears down every cached menu, while
 * repopulateAllMenus rebuilds the items of live menus in place.
 */
package com.dalvinia.jface;

import com.webperfcenter.util.Debug;
import com.dalvinia.swt.SwtUtils;

import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;

import org.eclipse.jface.action.IMenuCreator;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Widget;

/**
 * Base IMenuCreator implementation.
 */
public abstract class BaseMenuCreator implements IMenuCreator
{
	public void dispose()
	{
		disposeMenuContents();
	}

	public Menu getMenu(Widget widget)
	{
		// A ToolItem is not a Control, so its tool bar becomes the parent; every item on the same
		// tool bar therefore shares one cached menu.
		if(widget instanceof ToolItem)
			widget = ((ToolItem)widget).getParent();
		if(widget instanceof Menu)
			return getMenu((Menu)widget);
		else if(widget instanceof Control)
			return getMenu((Control)widget);
		else
			throw new IllegalArgumentException("Widget is not a Menu or a Control.");
	}

	public Menu getMenu(Control parent)
	{
		Menu menu = _menus.get(parent);
		if(menu != null && menu.isDisposed())
		{
			// The menu may already be disposed before its disposal event has
			// been received; treat it as gone and create a new one.
			if(DEBUG_EVENTS)
				Debug.log.out("BaseMenuCreator - child menu disposed, but disposal event not yet received", new Exception());
			menu = null;
		}
		if(menu == null)
		{
			// Menu(Control) creates an SWT pop-up menu, while the Menu and MenuItem overloads
			// create drop-down menus.
			menu = new Menu(parent);
			initializeMenu(parent, menu);
		}
		return menu;
	}
	
	public Menu getMenu(Menu parent)
	{
		Menu menu = _menus.get(parent);
		if(menu != null && menu.isDisposed())
		{
			// The menu may already be disposed before its disposal event has
			// been received; treat it as gone and create a new one.
			if(DEBUG_EVENTS)
				Debug.log.out("BaseMenuCreator - child menu disposed, but disposal event not yet received", new Exception());
			menu = null;
		}
		if(menu == null)
		{
			menu = new Menu(parent);
			initializeMenu(parent, menu);
		}
		return menu;
	}
	
	public Menu getMenu(MenuItem parent)
	{
		Menu menu = _menus.get(parent);
		if(menu == null)
		{
			menu = new Menu(parent);
			initializeMenu(parent, menu);
			// Only this overload attaches the new menu as the item's cascade; the other overloads
			// leave showing the menu to the caller.
			parent.setMenu(menu);
		}
		return menu;
	}
	
	private void initializeMenu(Widget parent, Menu child)
	{
		if(DEBUG_EVENTS)
			Debug.log.out("BaseMenuCreator " + this + " (" + _menus.size() + " existing contributions) - initializing menu for " + parent);
		populateMenu(child);
		if(DEBUG_EVENTS)
		{
			int enabled = 0, disabled = 0;
			for(MenuItem mi: child.getItems())
			{
				if(mi.isEnabled())
					enabled++;
				else
					disabled++;
			}
			Debug.log.out("BaseMenuCreator " + this + " created sub-menu with " + enabled + " enabled and " + disabled + " disabled items");
		}
		// The map entry and both listeners are registered after populateMenu, so whichever side is
		// disposed first removes the pair.
		_menus.put(parent, child);
		parent.addDisposeListener(_parent_disposal_listener);
		child.addDisposeListener(_child_disposal_listener);
	}
	
	/**
	 * Populates the passed-in menu.
	 */
	protected abstract void populateMenu(Menu menu);
	
	/**
	 * Scrubs all sub-menus from this IMenuCreator.
	 */
	protected void disposeMenuContents()
	{
		if(DEBUG_EVENTS)
			Debug.log.out("BaseMenuCreator " + this + "- scrubbing " + _menus.size() + " menus");
		// The parent listener is removed only while the parent lives, because SWT rejects listener
		// calls on disposed widgets. Each child's listener is removed before the child is
		// disposed, so that listener cannot edit the map during this loop.
		for(Map.Entry<Widget, Menu> me: _menus.entrySet())
		{
			Widget parent = me.getKey();
			if(!parent.isDisposed())
				me.getKey().removeDisposeListener(_parent_disposal_listener);
			Menu child = me.getValue();
			if(!child.isDisposed())
			{
				child.removeDisposeListener(_child_disposal_listener);
				child.dispose();
			}
		}
		_menus.clear();
	}
	
	protected void repopulateAllMenus()
	{
		// An explicit iterator is used so that disposed menus can be dropped while traversing.
		for(Iterator<Menu> it = _menus.values().iterator(); it.hasNext(); )
		{
			Menu menu = it.next();
			if(menu.isDisposed())
				it.remove();
			else
			{
				// Old items are disposed first; otherwise populateMenu would append a second set.
				SwtUtils.disposeAll(menu.getItems());
				populateMenu(menu);
			}
		}
	}
	
	/**
	 * Keyed by widget identity rather than equals; the capacity of 5 is only an initial size.
	 */
	final Map<Widget, Menu> _menus = new IdentityHashMap<Widget, Menu>(5);
	final DisposeListener _parent_disposal_listener = new DisposeListener()
	{
		public void widgetDisposed(DisposeEvent evt)
		{
			if(DEBUG_EVENTS)
				Debug.log.out("BaseMenuCreator " + BaseMenuCreator.this + "- parent widget disposed: " + evt.widget);
			// If the parent has no entry, remove returns null and nothing else happens.
			Menu child = _menus.remove(evt.widget);
			if(child != null && !child.isDisposed())
			{
				// The child listener is detached first, so it does not scan for an entry that is
				// already gone.
				child.removeDisposeListener(_child_disposal_listener);
				child.dispose();
			}
		}
	};
	final DisposeListener _child_disposal_listener = new DisposeListener()
	{
		public void widgetDisposed(DisposeEvent evt)
		{
			if(DEBUG_EVENTS)
				Debug.log.out("BaseMenuCreator " + BaseMenuCreator.this + "- child menu disposed: " + evt.widget);
			// The map is keyed by parent, so finding a child takes a linear scan; the scan stops
			// at the first match.
			for(Iterator<Map.Entry<Widget, Menu>> it = _menus.entrySet().iterator(); it.hasNext(); )
			{
				Map.Entry<Widget, Menu> me = it.next();
				if(me.getValue() == evt.widget)
				{
					Widget parent = me.getKey();
					if(!parent.isDisposed())
						parent.removeDisposeListener(_parent_disposal_listener);
					it.remove();
					break;
				}
			}
		}
	};
	
	/**
	 * This flag is static, so it switches logging for every instance at once.
	 */
	public static boolean DEBUG_EVENTS = false;
}
