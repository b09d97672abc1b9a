/*
 * Holds the current transaction selection and the registered compare types, and fills each type's
 * submenu with the testcases the selection can be compared against. setSelection keeps only
 * transaction selections that have both a request and a response, then asks every registered type
 * to rebuild its menu. The types call back into buildComparisonTargets, whose menu items carry
 * their target testcase as widget data. Choosing an item runs compareSelectionAgainst, which
 * builds a read-only configuration, picks an optional three-way ancestor and opens the compare
 * editor.
 */
package com.dalvinia.plugin.wpicore.compare;

import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.plugin.wpicore.selections.ErrorSelection;
import com.dalvinia.plugin.wpicore.selections.PlaybackErrorSelection;
import com.dalvinia.plugin.wpicore.selections.iTransactionSelection;

import java.util.LinkedList;
import java.util.List;

import org.eclipse.compare.CompareConfiguration;
import org.eclipse.compare.CompareUI;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

/**
 * Objects of this class manage the current transaction selection and the
 * registered compare types that build the right-click menu items which
 * trigger transaction comparisons.  The menu is generated from the replays
 * of the selected transaction's testcase.
 */
class TransactionCompareManager {
	void registerType(TransactionCompareType type) {
		// The list allows the same type to be registered twice, in which case its menu is rebuilt
		// twice; unregistering removes the first occurrence.
		_compare_types.add(type);
	}
	
	void unregisterType(TransactionCompareType type) {
		_compare_types.remove(type);
	}

	public void setSelection(ISelection selection) {
		// Passing the same selection object again skips the menu rebuild.
		if (selection == _selection)
			return;
		
		if (selection instanceof iTransactionSelection) {
			_selection = (iTransactionSelection)selection;
			// Transactions missing either side are dropped, so no menu targets are built for them.
			if ((_selection.getRequest() == null) || (_selection.getResponse() == null))
				_selection = null;
		}
		else
			_selection = null;
		
		refreshTargets();
	}

	public void refreshTargets() {
		for (TransactionCompareType tct : _compare_types)
			tct.rebuildItemMenu();
    }
	
	public void dispose() {
		_selection = null;
		
		// create a shallow snapshot of the compare types in case any of
		// the types call their dispose method inside the iterator.  this
		// allows for safe removal of the current object
		TransactionCompareType[] types_snapshot = _compare_types.toArray(new TransactionCompareType[_compare_types.size()]);
		
		for (TransactionCompareType tct : types_snapshot)
			tct.dispose();
	}
	
	/**
	 * Returns whether the selection registered is a valid selection that 
	 * can participate in right-click compares.
	 */
	public boolean hasValidSelection() {
		return (_selection != null);
	}
	
	public HTTPTestCase getDefaultComparisonTarget() {
		if (_selection == null)
			return null;
		
		HTTPTestCase root = _selection.getRootTestcase();
		
		// A replay or an error is compared against its recording by default. A recorded selection
		// defaults to the newest replay, for example index 2 when there are 3 replays, and to null
		// when there are none.
		if (_selection.isReplay() || (_selection instanceof ErrorSelection))
			return root;
		
		int replays = root.getNumberReplays();
		return (replays > 0 ? root.getReplayTestcase(replays-1) : null);
	}
	
	void buildComparisonTargets(Menu parent, final CompareInputFactory factory) { 
		if (_selection == null)
			return;
		
		SelectionListener listener = new SelectionAdapter() {
			public void widgetSelected(SelectionEvent evt) {
				// The target comes from the item's widget data, which addMenuItem sets.
				compareSelectionAgainst((HTTPTestCase)evt.widget.getData(), factory);
			}
		};
						
		// we allow comparison in two cases:  either the root and replay of the
		// selection are different (they are different if the root was selected
		// or if the root was reset) OR the selection is an error replay, we need
		// to include the root testcase in that case because the replay selection
		// does NOT represent the error its title does.
		HTTPTestCase selected = _selection.getRootOrReplayTestcase();
		HTTPTestCase root = _selection.getRootTestcase();
		MenuItem mi = null;
		boolean deflt_set = false;

		// Example with replays R1 and R2: if the selection's testcase is R1, the root is added
		// first as the default and R2 follows. If the selection's testcase is the root, the root
		// is left out, R1 and R2 are added, and R2, the last one added, becomes the default.
		if ((root != selected) || (_selection instanceof ErrorSelection)) {
			mi = addMenuItem(parent, _selection, root, factory, listener);
			parent.setDefaultItem(mi);
			deflt_set = true;
		}

		for (int tc=0; tc < root.getNumberReplays(); tc++) {
			HTTPTestCase testcase = root.getReplayTestcase(tc);
			if (testcase != selected)
				mi = addMenuItem(parent, _selection, testcase, factory, listener);
		}	

		if (mi != null) {
			// if there was no default item set, set it to the last (most recent) item
			if (!deflt_set)
				parent.setDefaultItem(mi);
		}
		else {
			// With no candidates at all, a disabled placeholder explains that there are no
			// replays, so the submenu is never empty.
			mi = new MenuItem(parent, SWT.NONE);
			mi.setText(TextFactory.getText("Transaction_Compare.no_replays"));
			mi.setEnabled(false);
		}
    }
	
	private static MenuItem addMenuItem(Menu parent, iTransactionSelection selection, HTTPTestCase tc, 
											CompareInputFactory factory, SelectionListener listener) {
		MenuItem mi = new MenuItem(parent, SWT.PUSH);
		mi.setText(tc.getName());
		// Items the factory cannot compare are shown disabled rather than omitted.
		mi.setEnabled(factory.canCompare(selection, tc));
		mi.setData(tc);
		mi.addSelectionListener(listener);
	
		return mi;
    }
	
	public void compareSelectionAgainst(HTTPTestCase target, CompareInputFactory factory) {
		CompareConfiguration config = factory.createCompareConfiguration();
		config.setLeftEditable(false);
		config.setLeftLabel(getSelectionDescription(_selection));
		config.setRightEditable(false);
		config.setRightLabel(target.getName());
		
		HTTPTestCase ancestor = _selection.getRootTestcase();
		// The root becomes a three-way ancestor only when it is neither side. For example, replay
		// R1 against replay R2 is three-way, while root against R2 gives a two-way compare with a
		// null ancestor.
		if ((ancestor == _selection.getRootOrReplayTestcase()) || (ancestor == target))
			ancestor = null;
		else
			config.setAncestorLabel(ancestor.getName());
		
		CompareUI.openCompareEditor(factory.createEditorInput(config, ancestor, _selection, target));
	}
	
	private static String getSelectionDescription(iTransactionSelection selection) {
		// Playback errors are labelled by their error description rather than by the testcase
		// name.
		if (selection instanceof PlaybackErrorSelection)
			return ((PlaybackErrorSelection)selection)._error.getDescription();
		
		return selection.getRootOrReplayTestcase().getName();
	}

    /////////////////////////////////////////////////////////////////////////
	// PRIVATE MEMBERS
	/////////////////////////////////////////////////////////////////////////
	
	private iTransactionSelection _selection;
	private final List<TransactionCompareType> _compare_types = new LinkedList<TransactionCompareType>();
}
