package com.dalvinia.jface;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.IContributionManager;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Widget;

/**
 * Pattern for creating placeholder items via ContributionItems.  Often times,
 * a single set of action contributions is wanted on multiple menus.  This
 * class maps a single set of contributions to any number of menus, so in the
 * end there's only one set of managed resources.
 * <p>
 * Implementations of ContributionFactory override the
 * {@link #createContributionItems} method.
 */
public abstract class ContributionFactory
{
	/**
	 * New factory with the given label and (optional) icon.
	 * 
	 * @param text Label for the menu item and/or button.
	 * @param descriptor Optional image for the item.
	 */
	public ContributionFactory(String text, ImageDescriptor descriptor)
	{
		_text = text;
		_image_descriptor = descriptor;
	}
	
	/**
	 * Retrieves an action for this factory's contribution items.  Unlike a menu
	 * manager, an action created from this factory only has a single action
	 * handler; if used in a menu, the menu will have one entry.
	 * <p>
	 * This method creates an action using {@link #createAction}, then sets its
	 * enabled state.  It will return the same action instance until it is
	 * disposed.
	 */
	public IAction getAction()
	{
		// Created lazily. The enabled state is copied once here; later changes arrive through
		// setEnabled.
		if(_action == null)
		{
			_action = createAction();
			_action.setEnabled(isEnabled());
		}
		return _action;
	}
	
	/**
	 * Wraps this factory (see {@link #createContributionItems}) in its own menu.
	 * <p>
	 * The returned menu manager uses this factory's text and icon, and
	 * reflects this factory's enabled state.
	 */
	public MenuManager asSubMenu()
	{
		// Each call builds a new manager with its own items from createContributionItems. It is
		// tracked so setEnabled and dispose reach it.
		MyMenuManager mm = new MyMenuManager(_text, _image_descriptor, null);
		addContributions(mm);
		_sub_menus.add(mm);
		return mm;
	}
	
	private void addContributions(IContributionManager manager)
	{
		// Called once per sub-menu and on every population of the drop-down menu, so each call
		// yields a new list.
		for(IContributionItem item: createContributionItems())
			manager.add(item);
	}
	
	/**
	 * Factory method for a new action.  This method is called before getAction
	 * returns.
	 */
	protected ContributionListAction createAction()
	{
		return new ContributionListAction();
	}
	
	public void setEnabled(boolean enabled)
	{
		_enabled = enabled;
		if(_action != null)
			_action.setEnabled(enabled);
		for(MyMenuManager mm: _sub_menus)
		{
			mm.setEnabled(enabled);
			// The manager and its parent, if it has one, are marked dirty so the parent menu
			// rebuilds the item on its next update.
			mm.markDirty();
			IContributionManager parent = mm.getParent();
			if(parent != null)
				parent.markDirty();
		}
	}
	
	public boolean isEnabled()
	{
		return _enabled;
	}
	
	/**
	 * Disposes the action (if it exists) and all related menu managers.
	 */
	public void dispose()
	{
		// Iterates over a snapshot because MyMenuManager.dispose removes itself from _sub_menus.
		// Iterating the live list would fail with ConcurrentModificationException.
		IMenuManager[] submenu_snapshot = _sub_menus.toArray(new IMenuManager[_sub_menus.size()]);
		for(IMenuManager mm: submenu_snapshot)
			mm.dispose();
		if(_action != null)
		{
			_action.dispose();
			// Cleared so the next getAction builds a fresh action.
			_action = null;
		}
	}
	
	/**
	 * Content factory method.  Creates the contribution items shown in this
	 * factory's sub-menus and in the action's drop-down menu.
	 */
	protected abstract List<? extends IContributionItem> createContributionItems();
	
	/**
	 * Convenience method which wraps an array of actions in individual
	 * ActionContributionItems.
	 */
	protected static List<ActionContributionItem> toContributionItems(IAction... actions)
	{
		return toContributionItems(Arrays.asList(actions));
	}
	
	/**
	 * Convenience method which wraps a collection of actions in individual
	 * ActionContributionItems.
	 */
	protected static List<ActionContributionItem> toContributionItems(List<? extends IAction> actions)
	{
		ArrayList<ActionContributionItem> results = new ArrayList<ActionContributionItem>(actions.size());
		for(IAction action: actions)
			results.add(new ActionContributionItem(action));
		return results;
	}
	
	/**
	 * Action that displays a menu of contributions when run or clicked.
	 */
	protected class ContributionListAction extends Action
	{
		public ContributionListAction()
		{
			super(_text, IAction.AS_DROP_DOWN_MENU);
			setImageDescriptor(_image_descriptor);
			setMenuCreator(_menu_creator);
		}

		/**
		 * Called when the action is run other than through its drop-down
		 * arrow.  Returns true if the event was handled; otherwise the menu
		 * is shown.
		 */
		protected boolean runDefaultAction(Event evt)
		{
			return false;
		}
		
		@Override
		public void runWithEvent(Event evt)
		{
			// A click on the drop-down arrow always shows the menu. Any other click first offers
			// runDefaultAction the chance to handle it.
			if(evt.detail != SWT.ARROW && runDefaultAction(evt))
				return;
			Widget widget = evt.widget;
			Menu menu = null;
			Point location = null;
			// Only a Control source gets a menu, placed at its bottom-left corner: a 24-pixel-high
			// control yields display point (0, 24) in its own coordinates. Any other widget leaves
			// the event unhandled.
			if(widget instanceof Control)
			{
				Control ctrl = (Control)widget;
				Point size = ctrl.getSize();
				location = ctrl.toDisplay(0, size.y);
				menu = _menu_creator.getMenu(ctrl);
			}
			if(menu == null)
				return;
			if(location != null)
				menu.setLocation(location);
			menu.setVisible(true);
		}
		
		public void dispose()
		{
			// Disposes every menu this action's creator has built.
			_menu_creator.dispose();
		}

		private final BaseMenuCreator _menu_creator = new BaseMenuCreator()
		{
			protected void populateMenu(Menu menu)
			{
				final List<? extends IContributionItem> items = createContributionItems();
				for(IContributionItem item: items)
					item.fill(menu, -1);
				// The menu is kept and shown again, so its items are updated each time it shows, as
				// a MenuManager does: a command item's enablement then follows the active part.
				menu.addListener(SWT.Show, evt ->
				{
					for(IContributionItem item: items)
						item.update();
				});
			}
		};
	}
	
	/** Custom MenuManager reflecting the ContributionFactory's enabled state.  */
	class MyMenuManager extends MenuManager
	{
		MyMenuManager(String text, ImageDescriptor image, String id)
		{
			super(text, image, id);
		}
		
		public boolean isEnabled()
		{
			// Always reports the factory's state, so every sub-menu agrees with it.
			return ContributionFactory.this.isEnabled();
		}

		public void setEnabled(boolean enabled)
		{
			Menu menu = getMenu();
			// Takes effect only once this manager has built its menu and hangs from a cascade
			// item. Until then it does nothing.
			if(menu == null || menu.isDisposed())
				return;		// this MenuManager isn't in a menu
			MenuItem item = menu.getParentItem();
			if(item == null)
				return;		// this MenuManager isn't in a menu
			item.setEnabled(enabled);
		}

		@Override
		public void dispose()
		{
			// Unregistered first so the factory stops updating a disposed manager.
			_sub_menus.remove(this);
			super.dispose();
		}
	}

	final String _text;
	final ImageDescriptor _image_descriptor;
	final List<MyMenuManager> _sub_menus = new LinkedList<MyMenuManager>();
	private ContributionListAction _action = null;
	private boolean _enabled = true;
}
