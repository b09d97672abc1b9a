/*
 * Builds one context submenu per actor kind, whose items open that kind's edit dialog for the
 * selected transaction. The submenu listens to the editor's selection; each change stores the
 * selection and reruns updateActions, which enables the submenu only for a single transaction in a
 * writable testcase, and each item only if its option accepts that transaction. Items are made
 * lazily in createContributionItems and kept in _actions so that later selection changes reach
 * them. Running an item opens the dialog, records the change the dialog already applied as an
 * undoable operation, and asks for a refresh.
 */
package com.dalvinia.plugin.wpicore.editors.testcase;

import com.dalvinia.jface.ContributionFactory;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.actors.Actor;
import com.dalvinia.plugin.wpicore.selections.TransactionSelection;
import com.dalvinia.plugin.wpicore.view.actors.ActorCreationOption;
import com.dalvinia.plugin.wpicore.view.actors.ActorListProvider;
import com.dalvinia.plugin.wpicore.view.actors.ActorsView;
import com.dalvinia.plugin.wpicore.view.actors.EditedActor;
import com.dalvinia.plugin.wpicore.view.selection.RefreshManager;
import com.dalvinia.swt.Disposable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;

/**
 * Context submenu adding (or editing) one kind of actor (validators, extractors, processors) on the
 * selected transaction: one item per creation option of the kind. The change goes into the
 * editor's undo history.
 */
class ActorsOptions<A extends Actor> extends ContributionFactory implements ISelectionChangedListener, Disposable
{
	ActorsOptions(TestcaseEditorPane editor, ActorListProvider<A> provider)
	{
		super(provider.getName(), provider.getBaseIconImageDescriptor());
		_editor = editor;
		_provider = provider;
		// Disabled until a selection arrives, since _selection starts out null.
		setEnabled(false);
	}

	/** One submenu each for validators, extractors and processors. */
	static List<ActorsOptions<?>> createActions(TestcaseEditorPane editor)
	{
		List<ActorsOptions<?>> result = new ArrayList<ActorsOptions<?>>(3);
		result.add(new ActorsOptions<>(editor, ActorsView.VALIDATORS));
		result.add(new ActorsOptions<>(editor, ActorsView.EXTRACTORS));
		result.add(new ActorsOptions<>(editor, ActorsView.PROCESSORS));
		return result;
	}

	@Override
	protected List<? extends IContributionItem> createContributionItems()
	{
		List<OptionAction> actions = new ArrayList<OptionAction>();
		for (ActorCreationOption<A> option : _provider.getCreationOptions())
			actions.add(new OptionAction(option));
		// Kept as well as returned, so selection changes after the menu is built still update
		// these items.
		_actions.addAll(actions);
		// Applies the current selection at once, so new items start with the right enabled state.
		updateActions();
		return toContributionItems(actions);
	}

	public void selectionChanged(SelectionChangedEvent event)
	{
		_selection = event.getSelection();
		updateActions();
	}

	/** The single transaction actors can be put on, or null. */
	private HttpTransaction getTarget()
	{
		// Null for a null or other kind of selection and for a read-only testcase.
		if (!(_selection instanceof TransactionSelection) || _editor.getTestcaseSelection().isReadOnly())
			return null;
		return ((TransactionSelection) _selection).getTransaction();
	}

	private void updateActions()
	{
		HttpTransaction txn = getTarget();
		setEnabled(txn != null);
		for (OptionAction action : _actions)
			action.setEnabled(txn != null && action._option.isEnabledFor(txn));
	}

	@Override
	public void dispose()
	{
		// Drops the items so that no later update reaches them.
		_actions.clear();
		super.dispose();
	}

	private class OptionAction extends Action
	{
		OptionAction(ActorCreationOption<A> option)
		{
			super(option.getDescription().toString());
			_option = option;
		}

		@Override
		public void run()
		{
			HttpTransaction txn = getTarget();
			// The selection may have changed since the menu was shown, so the target is checked
			// again.
			if (txn == null)
				return;
			// getTarget returned a transaction, so _selection is a TransactionSelection here.
			TransactionSelection selection = (TransactionSelection) _selection;
			EditedActor<A> edited = _provider.openEditDialog(_editor.getControl().getShell(), txn,
				selection.getRootOrReplayTestcase(), _editor.getCoreData().repository, _option,
				_option.findDefaultEditTarget(_provider.getAssignments(txn), txn));
			// Null means there is no change to record.
			if (edited == null)
				return;
			// The dialog already applied the change; it is recorded so it can be undone.
			_editor.getOperationHelper().addPreExecutedOperation(
				new ConfigureActorOperation(getText(), Collections.singletonList(edited)));
			RefreshManager.getInstance().refreshSoon();
		}

		/**
		 * The creation option this item runs; updateActions reads it to enable the item.
		 */
		final ActorCreationOption<A> _option;
	}

	private final TestcaseEditorPane _editor;
	private final ActorListProvider<A> _provider;
	private final List<OptionAction> _actions = new ArrayList<OptionAction>();
	private ISelection _selection;
}
