/*
 * Builds the compare menu for one selected transaction or replay error. selectionChanged keeps the
 * selection only when it has both request and response, which also enables the contribution. Each
 * time the sub-menu opens, it builds one child menu per registered comparison type that can handle
 * the selection, listing the recording and the other replays as targets. Choosing a target, or
 * clicking the tool bar action, goes through compare. The tool bar click uses the default target
 * and default type. compare opens a read-only compare editor, with the recording as common
 * ancestor when it is neither side.
 */
package com.dalvinia.plugin.wpicore.compare;

import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.jface.ContributionFactory;
import com.dalvinia.plugin.wpicore.selections.ErrorSelection;
import com.dalvinia.plugin.wpicore.selections.PlaybackErrorSelection;
import com.dalvinia.plugin.wpicore.selections.iTransactionSelection;
import com.dalvinia.swt.Disposable;
import com.dalvinia.swt.WPImageCache;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.compare.CompareConfiguration;
import org.eclipse.compare.CompareUI;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Event;

/**
 * The "Compare" menu for the selected transaction (or replay error): one sub-menu per comparison
 * type (TransactionCompareRegistry), each listing the recording and the replays it can be compared
 * with. Clicking the tool bar action itself compares with the default target using the default
 * comparison type.
 */
public class TransactionCompareOptions extends ContributionFactory implements ISelectionChangedListener, Disposable
{
	public TransactionCompareOptions()
	{
		super(TextFactory.getText("Transaction_Compare"), WPImageCache.getInstance().getImageDescriptor("compare.gif"));
		setEnabled(false);
	}

	@Override
	public void selectionChanged(SelectionChangedEvent event)
	{
		ISelection selection = event.getSelection();
		Object element = selection;
		// An iTransactionSelection is used as it is. Otherwise a structured selection of exactly
		// one element is unwrapped; anything else (empty or several elements) stays as the
		// selection object, which the check below rejects.
		if (!(selection instanceof iTransactionSelection) && selection instanceof IStructuredSelection && ((IStructuredSelection)selection).size() == 1)
		{
			element = ((IStructuredSelection)selection).getFirstElement();
		}
		// Clearing first means any rejected selection also disables the action and leaves the menu
		// empty.
		_selection = null;
		if (element instanceof iTransactionSelection)
		{
			iTransactionSelection txn = (iTransactionSelection)element;
			// A transaction that lacks either its request or its response gives nothing to
			// compare.
			if (txn.getRequest() != null && txn.getResponse() != null)
			{
				_selection = txn;
			}
		}
		setEnabled(_selection != null);
	}

	/**
	 * Its items depend on the selected transaction, so the sub-menu is filled again each time it
	 * is shown (it would otherwise keep the empty list of the selection it was built with).
	 */
	@Override
	public MenuManager asSubMenu()
	{
		MenuManager mm = super.asSubMenu();
		// The manager drops its items before each showing, and the listener below refills them
		// from the current selection.
		mm.setRemoveAllWhenShown(true);
		mm.addMenuListener(new IMenuListener()
		{
			@Override
			public void menuAboutToShow(IMenuManager manager)
			{
				for (IContributionItem item : createContributionItems())
				{
					manager.add(item);
				}
			}
		});
		return mm;
	}

	@Override
	protected List<? extends IContributionItem> createContributionItems()
	{
		List<IContributionItem> items = new ArrayList<IContributionItem>();
		// The field is read once into a local, so one build uses one selection throughout, and the
		// actions created keep this value.
		final iTransactionSelection selection = _selection;
		if (selection == null)
		{
			return items;
		}
		for (CompareInputFactory factory : TransactionCompareRegistry.getSelectableFactories())
		{
			// Types that cannot handle the selection get no child menu at all. Targets that a type
			// cannot compare still appear, but disabled.
			if (!factory.canCompare(selection))
			{
				continue;
			}
			Image image = factory.getImage();
			MenuManager menu = new MenuManager(factory.getItemText(), image == null ? null : ImageDescriptor.createFromImage(image), null);
			// The target list is the same for every type, but each child menu gets its own
			// CompareAction objects.
			List<HTTPTestCase> targets = getTargets(selection);
			if (targets.isEmpty())
			{
				// A disabled placeholder keeps a child menu with no targets from showing up blank.
				Action none = new Action(TextFactory.getText("Transaction_Compare.no_replays")) {};
				none.setEnabled(false);
				menu.add(none);
			}
			for (HTTPTestCase target : targets)
			{
				menu.add(new CompareAction(selection, target, factory));
			}
			items.add(menu);
		}
		return items;
	}

	@Override
	protected ContributionListAction createAction()
	{
		return new ContributionListAction()
		{
			@Override
			protected boolean runDefaultAction(Event evt)
			{
				iTransactionSelection selection = _selection;
				HTTPTestCase target = selection == null ? null : getDefaultTarget(selection);
				// False means the default action did not run: there is no default target, or the
				// default type refuses this pair.
				if (target == null || !TransactionCompareRegistry.DEFAULT_COMPARE_TYPE.canCompare(selection, target))
				{
					return false;
				}
				compare(selection, target, TransactionCompareRegistry.DEFAULT_COMPARE_TYPE);
				return true;
			}
		};
	}

	/**
	 * The recording (when the selection is a replay or an error) followed by every replay that is
	 * not the one selected.
	 */
	static List<HTTPTestCase> getTargets(iTransactionSelection selection)
	{
		List<HTTPTestCase> targets = new ArrayList<HTTPTestCase>();
		HTTPTestCase selected = selection.getRootOrReplayTestcase();
		HTTPTestCase root = selection.getRootTestcase();
		// Selecting a replay offers the recording as a target; selecting the recording itself does
		// not. An error always lists the recording, even when its own testcase is the recording.
		if (root != selected || selection instanceof ErrorSelection)
		{
			targets.add(root);
		}
		for (int i = 0; i < root.getNumberReplays(); i++)
		{
			HTTPTestCase replay = root.getReplayTestcase(i);
			// This compares identity, so only the very testcase selected is left out. Example:
			// recording R with replays P0 and P1, P1 selected, gives [R, P0]. With R selected the
			// list is [P0, P1].
			if (replay != selected)
			{
				targets.add(replay);
			}
		}
		return targets;
	}

	/** The recording for a replay or an error, otherwise the latest replay (null if none). */
	static HTTPTestCase getDefaultTarget(iTransactionSelection selection)
	{
		HTTPTestCase root = selection.getRootTestcase();
		// A replay or an error compares with the recording by default. The recording itself
		// compares with the newest replay, at index replays − 1, so with three replays that is
		// index 2.
		if (selection.isReplay() || selection instanceof ErrorSelection)
		{
			return root;
		}
		int replays = root.getNumberReplays();
		// This is null when there are no replays, and the tool bar click then does nothing.
		return replays > 0 ? root.getReplayTestcase(replays - 1) : null;
	}

	static void compare(iTransactionSelection selection, HTTPTestCase target, CompareInputFactory factory)
	{
		CompareConfiguration config = factory.createCompareConfiguration();
		config.setLeftEditable(false);
		config.setRightEditable(false);
		// An error side is labelled with the error's description; any other side takes its
		// testcase name.
		config.setLeftLabel(selection instanceof PlaybackErrorSelection
			? ((PlaybackErrorSelection)selection)._error.getDescription()
			: selection.getRootOrReplayTestcase().getName());
		config.setRightLabel(target.getName());
		HTTPTestCase ancestor = selection.getRootTestcase();
		// The recording serves as ancestor only when it is neither side, giving a three-way view.
		// Replay P0 against P1 gets ancestor R; P0 against R gets none and shows two-way.
		if (ancestor == selection.getRootOrReplayTestcase() || ancestor == target)
		{
			ancestor = null;
		}
		else
		{
			config.setAncestorLabel(ancestor.getName());
		}
		CompareUI.openCompareEditor(factory.createEditorInput(config, ancestor, selection, target));
	}

	private static class CompareAction extends Action
	{
		CompareAction(iTransactionSelection selection, HTTPTestCase target, CompareInputFactory factory)
		{
			super(target.getName());
			_selection = selection;
			_target = target;
			_factory = factory;
			// The action is disabled, not left out, when the type refuses this pair. That way
			// every child menu lists the same targets.
			setEnabled(factory.canCompare(selection, target));
		}

		@Override
		public void run()
		{
			compare(_selection, _target, _factory);
		}

		private final iTransactionSelection _selection;
		private final HTTPTestCase _target;
		private final CompareInputFactory _factory;
	}

	/**
	 * Non-null only for a selection with both request and response. It drives enablement, the menu
	 * contents and the default action.
	 */
	private iTransactionSelection _selection;
}
