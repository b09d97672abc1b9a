/*
 * Checks how ActionContributionItemFactory wraps selection-driven actions. Under a fixed
 * selection, a disabled action stays disabled and may be hidden when the factory is told to hide
 * such actions. With a live selection provider, the action is kept visible and follows each change
 * until its item is disposed. Provider is a minimal ISelectionProvider whose listener list the
 * test reads directly.
 */
package com.dalvinia.plugin.wpicore.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.ui.actions.BaseSelectionListenerAction;
import org.junit.jupiter.api.Test;

class ActionContributionItemFactoryTest
{
	/** Enabled by any non-empty selection. */
	static class NonEmptyAction extends BaseSelectionListenerAction
	{
		NonEmptyAction()
		{ super("a"); }

		@Override
		protected boolean updateSelection(IStructuredSelection selection)
		{ return !selection.isEmpty(); }
	}

	static class Provider implements ISelectionProvider
	{
		public void addSelectionChangedListener(ISelectionChangedListener l)
		{ _listeners.add(l); }

		public void removeSelectionChangedListener(ISelectionChangedListener l)
		{ _listeners.remove(l); }

		public ISelection getSelection()
		{ return _selection; }

		public void setSelection(ISelection selection)
		{
			_selection=selection;
			// Notifies from a copy of the list, so a listener that removes itself while being
			// called does not break the loop.
			for(ISelectionChangedListener l : new ArrayList<ISelectionChangedListener>(_listeners))
				l.selectionChanged(new SelectionChangedEvent(this, selection));
		}

		/**
		 * Left package-visible so the test can check that disposing an item removed its listener.
		 */
		final List<ISelectionChangedListener> _listeners=new ArrayList<ISelectionChangedListener>();
		/**
		 * Starts empty, so an action attached to a new Provider begins disabled.
		 */
		ISelection _selection=StructuredSelection.EMPTY;
	}

	@Test
	void hidesOnlyActionsDisabledForGoodUnderAFixedSelection()
	{
		ActionContributionItemFactory factory=new ActionContributionItemFactory();
		factory.setSelectionAttachment(SelectionAttachment.fixedSelection(StructuredSelection.EMPTY));
		IContributionItem kept=factory.wrap(new NonEmptyAction());
		// The flag is read when wrap is called, so kept, which was wrapped before the flag was
		// set, stays visible.
		factory.setShouldHidePermanentlyDisabled(true);
		IContributionItem hidden=factory.wrap(new NonEmptyAction());
		assertTrue(kept.isVisible());
		assertFalse(hidden.isVisible());

		factory.setSelectionAttachment(SelectionAttachment.fixedSelection(new StructuredSelection("x")));
		// A fixed selection that enables the action keeps it visible even with hiding switched on.
		assertTrue(factory.wrap(new NonEmptyAction()).isVisible());

		// A live selection may still enable the action, so it is never hidden.
		factory.setSelectionAttachment(SelectionAttachment.attachedTo(new Provider(), null));
		assertTrue(factory.wrap(new NonEmptyAction()).isVisible());
	}

	@Test
	void actionFollowsTheSelectionUntilItsItemIsDisposed()
	{
		Provider provider=new Provider();
		ActionContributionItemFactory factory=new ActionContributionItemFactory();
		factory.setSelectionAttachment(SelectionAttachment.attachedTo(provider, null));
		NonEmptyAction action=new NonEmptyAction();
		IContributionItem item=factory.wrap(action);
		assertFalse(action.isEnabled());
		provider.setSelection(new StructuredSelection("x"));
		assertTrue(action.isEnabled());

		item.dispose();
		// Disposing the item detaches its listener, so the later empty selection leaves the action
		// enabled.
		assertEquals(0, provider._listeners.size());
		provider.setSelection(StructuredSelection.EMPTY);
		assertTrue(action.isEnabled());

		NonEmptyAction unattached=new NonEmptyAction();
		factory.wrapWithoutSelection(unattached);
		provider.setSelection(new StructuredSelection("y"));
		// An action wrapped without selection never receives the provider's selection, so its own
		// selection stays empty.
		assertTrue(unattached.getStructuredSelection().isEmpty());
	}
}
