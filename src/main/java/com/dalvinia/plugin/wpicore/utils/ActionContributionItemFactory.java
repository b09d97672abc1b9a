/*
 * Turns actions into ActionContributionItems that use the factory's current mode. An action that
 * listens to selections gets a listener attached to the factory's selection attachment. The item
 * keeps the detach callback from that attachment and runs it on dispose, so the listener lives as
 * long as the item. Mode, hiding and attachment are read when an item is made, so later changes
 * affect only items wrapped afterwards.
 */
package com.dalvinia.plugin.wpicore.utils;

import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.ui.ISelectionListener;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.BaseSelectionListenerAction;

/**
 * Wraps actions into contribution items (toolbar buttons, menu entries) whose actions follow a
 * selection: each wrapped selection-listening action is attached to the factory's
 * {@link SelectionAttachment} and detached again when its item is disposed.
 */
public class ActionContributionItemFactory
{
	/**
	 * Selection-listening actions are attached; others are wrapped as they are.
	 */
	public IContributionItem wrap(IAction action)
	{
		// BaseSelectionListenerAction is tested first, so an action of both kinds goes through the
		// listener built by SelectionAttachment.
		if(action instanceof BaseSelectionListenerAction)
			return wrap(action, SelectionAttachment.constructSelectionListenerFor((BaseSelectionListenerAction)action));
		if(action instanceof ISelectionListener)
			return wrap(action, (ISelectionListener)action);
		return wrapWithoutSelection(action);
	}

	/**
	 * Wraps the action and attaches the given listener, which keeps the action up to date.
	 */
	public IContributionItem wrap(IAction action, ISelectionListener listener)
	{
		Runnable detach=getSelectionAttachment().attach(listener);
		// Hiding applies only when the factory option is on and the attachment reports a fixed
		// selection; the item keeps the result.
		return new Item(action, detach, _hide_permanently_disabled && getSelectionAttachment().isFixed());
	}

	/**
	 * Wraps the action and keeps the given selection-listening action (often another one, whose
	 * state the item shows) up to date with the selection.
	 */
	public IContributionItem wrap(IAction action, BaseSelectionListenerAction listener)
	{
		return wrap(action, SelectionAttachment.constructSelectionListenerFor(listener));
	}

	/**
	 * Wraps an action that takes care of its own state.
	 */
	public IContributionItem wrapWithoutSelection(IAction action)
	{
		// No detach callback, and the item is never hidden for being disabled.
		return new Item(action, null, false);
	}

	/**
	 * Until one is set, the selection of the active workbench window.
	 */
	public SelectionAttachment getSelectionAttachment()
	{
		// The active window is read only on the first call; the attachment made from it is reused
		// afterwards.
		if(_selection_attachment==null)
			_selection_attachment=SelectionAttachment.attachedTo(PlatformUI.getWorkbench().getActiveWorkbenchWindow());
		return _selection_attachment;
	}

	public void setSelectionAttachment(SelectionAttachment attachment)
	{
		// Items already wrapped stay with the attachment they were made with.
		_selection_attachment=attachment;
	}

	/**
	 * @param mode an {@link ActionContributionItem} mode, e.g. MODE_FORCE_TEXT.
	 */
	public void setMode(int mode)
	{
		_mode=mode;
	}

	/**
	 * Whether items wrapped from now on are hidden when their action is disabled under a fixed
	 * selection, where it can never become enabled.
	 */
	public boolean shouldHidePermanentlyDisabled()
	{
		return _hide_permanently_disabled;
	}

	public void setShouldHidePermanentlyDisabled(boolean hide)
	{
		_hide_permanently_disabled=hide;
	}

	private class Item extends ActionContributionItem
	{
		Item(IAction action, Runnable detach, boolean hide_disabled)
		{
			super(action);
			// Reads the factory's mode now, so a later setMode on the factory leaves this item
			// unchanged.
			setMode(_mode);
			_detach=detach;
			_hide_disabled=hide_disabled;
		}

		@Override
		public boolean isVisible()
		{
			// With hiding on, a disabled action's item reports itself invisible and becomes
			// visible again once the action is enabled.
			return super.isVisible() && !(_hide_disabled && !getAction().isEnabled());
		}

		@Override
		public void dispose()
		{
			if(_detach!=null)
				_detach.run();
			// Cleared so that a second dispose does not detach twice.
			_detach=null;
			super.dispose();
		}

		private Runnable _detach;
		private final boolean _hide_disabled;
	}

	private SelectionAttachment _selection_attachment;
	private int _mode=0;
	private boolean _hide_permanently_disabled=false;
}
