/*
 * Keeps a test case editor's view preferences (column visibility, the displayed replay, the two
 * transaction-display toggles and the chosen URL viewers) and moves them between an Eclipse
 * memento and a TestcaseEditorPane. The constructor takes defaults for the toggles from
 * SystemProperties, and restore then overrides them from the memento. setEditor attaches the pane
 * and initializes the column handler, and applySelections pushes the stored values into that pane.
 * When an editor is attached, save first reads the live pane state back, so what it writes matches
 * the screen. dispose detaches the pane.
 */
package com.dalvinia.plugin.wpicore.editors.testcase;

import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.trainer.model.HTTPTestCaseReplay;
import com.webperfcenter.trainer.model.SystemProperties;
import com.dalvinia.plugin.wpicore.widgets.urlviewer.StackedSelectableUrlViewer;
import com.dalvinia.plugin.wpicore.widgets.urlviewer.UrlViewerFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.Assert;
import org.eclipse.jface.action.IAction;
import org.eclipse.ui.IMemento;

class EditorPreferencesManager
{
	public EditorPreferencesManager()
	{
		_column_handler = new ColumnPreferenceHandler();

		SystemProperties sysprops = SystemProperties.getInstance();
		_show_can_txns = sysprops.getShowInterceptsInEditor();
		_show_pending_txns = sysprops.getShowPendingActivityInEditor();
	}

	/**
	 * Reads stored editor preferences from the memento
	 */
	public void restore(IMemento memento)
	{
		// Columns without a name are skipped, and a missing visibility flag is stored as null; the
		// column handler decides what null means.
		Map<String,Boolean> column_selections = new HashMap<String,Boolean>();
		for( IMemento column : memento.getChildren(MEMENTO_TYPE_COLUMN) )
		{
			String name = column.getString(MEMENTO_ID_COLUMN_NAME);
			if( name == null )
				continue;
			Boolean visible = column.getBoolean(MEMENTO_ID_COLUMN_VISIBLITY);
			column_selections.put(name, visible);
		}
		_column_handler.restoreVisibilitySelections(column_selections);

		// This is null when the memento has no replay entry, which makes applySelections show the
		// root test case.
		_selected_replay = memento.getString(MEMENTO_ID_REPLAY);

		// Each toggle keeps its SystemProperties default unless the memento holds a value for it.
		Boolean showcan = memento.getBoolean(MEMENTO_ID_SHOW_CAN);
		if( showcan != null )
			_show_can_txns = showcan;

		Boolean showpending = memento.getBoolean(MEMENTO_ID_SHOW_PENDING);
		if( showpending != null )
			_show_pending_txns = showpending;

		// Only viewers that are marked selected and have an ID are kept, in memento order;
		// applySelections uses the first one that matches an action.
		_selected_viewers = new ArrayList<String>();
		for( IMemento viewer : memento.getChildren(MEMENTO_TYPE_VIEWER) )
		{
			Boolean selected = viewer.getBoolean(MEMENTO_ID_VIEWER_SELECTED);
			if( !Boolean.TRUE.equals(selected) )
				continue;
			String id = viewer.getString(MEMENTO_ID_VIEWER_ID);
			if( id == null )
				continue;
			_selected_viewers.add(id);
		}
	}

	/**
	 * Saves preferencees to a memento
	 */
	public void save(IMemento memento)
	{
		// Entries with null visibility are not written, so a later restore never sees them.
		for( Map.Entry<String,Boolean> me : _column_handler.getVisibilitySelections().entrySet() )
		{
			Boolean value = me.getValue();
			if( value == null )
				continue;
			IMemento column = memento.createChild(MEMENTO_TYPE_COLUMN);
			column.putString(MEMENTO_ID_COLUMN_NAME, me.getKey());
			column.putBoolean(MEMENTO_ID_COLUMN_VISIBLITY, value.booleanValue());
		}

		// Without an editor (before setEditor or after dispose), the values last restored are
		// saved unchanged.
		if( _editor != null )
		{
			HTTPTestCaseReplay replay = _editor.getTestcaseSelection().getDisplayedReplay();
			if( replay != null )
				_selected_replay = replay.getName();
			else
				_selected_replay = null;

			_show_can_txns = _editor._show_can_transactions.isChecked();
			_show_pending_txns = _editor._show_pending_transactions.isChecked();

			Collection<UrlViewerFactory> selected_viewer = _editor.getSelectableViewer().getSelectedViewer();
			// An empty viewer selection keeps the previous list instead of clearing it, so a
			// restored choice survives.
			if( !selected_viewer.isEmpty() )
			{
				_selected_viewers = new ArrayList<String>(selected_viewer.size());
				for( UrlViewerFactory uvf : selected_viewer )
					_selected_viewers.add(uvf.getId());
			}
		}

		memento.putString(MEMENTO_ID_REPLAY, _selected_replay);
		memento.putBoolean(MEMENTO_ID_SHOW_CAN, _show_can_txns);
		memento.putBoolean(MEMENTO_ID_SHOW_PENDING, _show_pending_txns);

		for( String selectedviewer : _selected_viewers )
		{
			IMemento viewermomento = memento.createChild(MEMENTO_TYPE_VIEWER);
			viewermomento.putString(MEMENTO_ID_VIEWER_ID, selectedviewer);
			viewermomento.putBoolean(MEMENTO_ID_VIEWER_SELECTED, true);
		}
	}

	/**
	 * Sets the editor for this manager.
	 */
	public void setEditor(TestcaseEditorPane editor)
	{
		Assert.isNotNull(editor);
		_editor = editor;
		_column_handler.initialize(editor);
	}

	/**
	 * Disposes the column handler, and sets the editor instance to null.
	 */
	public void dispose()
	{
		_editor = null;
		_column_handler.dispose();
	}

	/**
	 * Applies the stored settings to the editor.
	 */
	public void applySelections()
	{
		// setEditor must be called first; calling this after dispose also throws.
		if( _editor == null )
			throw new IllegalStateException();

		_editor._show_can_transactions.setState(_show_can_txns);
		_editor._show_pending_transactions.setState(_show_pending_txns);

		boolean viewer_selected = false;
		Map<String,IAction> viewactions = SwitchViewModeActionGroup.createActionMap(_editor.getSelectableViewer()
				.getSelectionActions());
		// Only the first stored ID that maps to an existing action is applied: it is checked and
		// run, then the loop stops. For example, with stored IDs "a" and "b" where "a" has no
		// action, "b" is activated.
		for( String viewerid : _selected_viewers )
		{
			String actionid = StackedSelectableUrlViewer.toActionId(viewerid);
			IAction action = viewactions.get(actionid);
			if( action == null )
				continue;
			action.setChecked(true);
			action.run();
			viewer_selected = true;
			break;
		}

		// Falls back to viewer index 0 when nothing matched, including when the list is empty.
		if( !viewer_selected )
			_editor.getSelectableViewer().setActiveViewer(0);

		HTTPTestCase roottc = _editor.getCoreData().testcase;
		HTTPTestCaseReplay replay = null;
		// The stored name is looked up in the root test case; if no replay comes back, the root
		// test case is shown instead.
		if( _selected_replay != null )
			replay = roottc.getReplay(_selected_replay);

		TestcaseSelectionContext tcselector = _editor.getTestcaseSelection();
		HTTPTestCase targettc = roottc;
		if( replay != null )
		{
			tcselector.showReplay(replay);
			targettc = replay.getTestcase();
		}
		else
		{
			tcselector.showTestcase();
		}

		// The viewer input is the replay's own test case when a replay is shown, otherwise the
		// root.
		_editor.getUrlViewer().setInput(Collections.singleton(targettc));
	}

	/**
	 * Returns the handler for the column visibility selections.
	 */
	public ColumnPreferenceHandler getColumnHandler()
	{
		return _column_handler;
	}

	private final ColumnPreferenceHandler _column_handler;
	private String _selected_replay;
	private boolean _show_can_txns;
	private boolean _show_pending_txns;
	/**
	 * Starts as an empty list so applySelections and save can iterate it before restore has
	 * assigned one.
	 */
	private List<String> _selected_viewers = Collections.emptyList();
	private TestcaseEditorPane _editor;

	private static final String MEMENTO_TYPE_COLUMN = "Column";
	private static final String MEMENTO_ID_COLUMN_NAME = "Name";
	private static final String MEMENTO_ID_COLUMN_VISIBLITY = "Visible";
	private static final String MEMENTO_ID_REPLAY = "Replay";
	private static final String MEMENTO_ID_SHOW_CAN = "ShowCAN";
	private static final String MEMENTO_ID_SHOW_PENDING = "ShowPending";
	private static final String MEMENTO_TYPE_VIEWER = "Viewer";
	private static final String MEMENTO_ID_VIEWER_ID = "ID";
	private static final String MEMENTO_ID_VIEWER_SELECTED = "Selected";
}
