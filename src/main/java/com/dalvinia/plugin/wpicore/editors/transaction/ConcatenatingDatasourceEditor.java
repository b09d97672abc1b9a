/*
 * Edits an ordered list of data sources that are joined into one concatenating source. A list
 * widget shows each source's text at the same index as the _sources list, and a vertical toolbar
 * of move, add, edit and remove actions changes both together. Each change goes through
 * fireChangeEvent, which drops the cached combined source and re-enables the actions for the
 * current selection. getSource then rebuilds the result lazily, and setSource replaces the whole
 * list from a selection.
 */
package com.dalvinia.plugin.wpicore.editors.transaction;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.jface.RunnerAction;
import com.dalvinia.swt.BorderLayout;
import com.dalvinia.swt.WPImageCache;
import com.dalvinia.trainer.playback.datasource2.ConcatenatingDataSource;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.List;

public class ConcatenatingDatasourceEditor extends DatasourceEditor {

	/**
	 * Root of the editor: the list fills the center of a BorderLayout and the toolbar sits on the
	 * east side.
	 */
	private final Composite _body;

	public ConcatenatingDatasourceEditor(
			DatasourceEditorInitializationContext context, Composite parent) {
		super(context, parent);
		_body = new Composite(parent, SWT.NONE);
		_body.setLayout(new BorderLayout());

		_list_control = new List(_body, SWT.BORDER | SWT.MULTI | SWT.V_SCROLL | SWT.H_SCROLL);
		_list_control.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		_list_control.setLayoutData(BorderLayout.CENTER);
		_list_control.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				refreshActions();
			}
		});

		// Example with A B C D E and C D selected (2,3): moveIndex(1,3) removes B to give A C D E,
		// then inserts it at 3 to give A C D B E, so the block moves up one.
		_up = createAction("Move_up", "uparrow.png", new Runnable() {
			@Override
			public void run() {
				// moves the item above the selected range to the end of the range
				int[] movable = getSelectionRange();
				if (movable == null) {
					return;
				}
				int removal_index = movable[0];
				if (removal_index == 0) {
					return;
				}

				moveIndex(removal_index - 1, movable[movable.length - 1]);
			}
		});
		// Example with A B C D E and B C selected (1,2): removal_index is 3, and moveIndex(3,1)
		// gives A D B C E, so the block moves down one.
		_down = createAction("Move_down", "downarrow.png", new Runnable() {
			@Override
			public void run() {
				// moves the item below the selected range to the start of the range
				int[] movable = getSelectionRange();
				if (movable == null) {
					return;
				}
				
				int removal_index = movable[movable.length-1] + 1;
				if (removal_index >= _sources.size()) {
					return;
				}
				
				moveIndex(removal_index, movable[0]);
			}
		});
		_add = createAction("Add...", "add_button.gif", new Runnable() {
			@Override
			public void run() {
				DatasourceEditDialog dialog = new DatasourceEditDialog(getControl().getShell(), _init_context, null);
				if (dialog.open() != Window.OK) {
					return;
				}

				DataSource<?> source = dialog.getDataSource();
				if (source == null) {
					return;
				}

				// The new source goes right after the selected item, or at the end when nothing is
				// selected.
				int pos = _list_control.getSelectionIndex();
				if (pos < 0) {
					pos = _sources.size();
				} else {
					pos++;
				}
				_sources.add(pos, source);
				_list_control.add(source.toString(), pos);
				_list_control.setSelection(pos);
				fireChangeEvent();
			}
		});
		_edit = createAction("Edit", "edit.gif", new Runnable() {
			@Override
			public void run() {
				int selected = _list_control.getSelectionIndex();
				if (selected < 0) {
					return;
				}

				DataSource<?> editme = _sources.get(selected);
				DataSource<?> edited = showEditor(editme);
				// Nothing changes and no event fires when the dialog yields nothing or the same
				// instance.
				if (edited == null || edited == editme) {
					return;
				}

				_sources.set(selected, edited);
				_list_control.setItem(selected, edited.toString());
				fireChangeEvent();
			}
		});
		_remove = createAction("Remove", "delete_button.gif", new Runnable() {
			@Override
			public void run() {
				int[] toremove = _list_control.getSelectionIndices();
				// The check sorts toremove in place, so the indices below are ascending.
				if (sortAndCheckIfRange(toremove)) {
					_sources.subList(toremove[0], toremove[toremove.length-1]+1).clear();
					_list_control.remove(toremove[0],toremove[toremove.length-1]);
				} else {
					// Removing from the highest index down keeps the lower indices still to be
					// removed from shifting.
					for (int i = toremove.length - 1; i >= 0; i--) {
						_sources.remove(toremove[i]);
					}
					_list_control.remove(toremove);
				}
				fireChangeEvent();
			}
		});

		ToolBarManager toolbar = new ToolBarManager(SWT.VERTICAL);
		toolbar.add(_up);
		toolbar.add(_down);
		toolbar.add(_add);
		toolbar.add(_edit);
		toolbar.add(_remove);

		toolbar.createControl(_body).setLayoutData(BorderLayout.EAST);
		// Runs last because it reads all five actions, which must already be assigned.
		refreshActions();
	}

	/**
	 * Returns the sorted selection indices only when they form one contiguous block; otherwise
	 * null, including when nothing is selected.
	 */
	int[] getSelectionRange() {
		int[] selected = _list_control.getSelectionIndices();
		if (! sortAndCheckIfRange(selected)) {
			selected = null;
		}
		return selected;
	}
	
	/**
	 * Sorts the array in place as a side effect that callers rely on. For example, [5,3,4] becomes
	 * [3,4,5] and gives true, [1,3] gives false, an empty array gives false and a single index
	 * gives true.
	 */
	boolean sortAndCheckIfRange(int[] selection) {
		switch (selection.length) {
		case 0:
			return false;
		case 1:
			break;
		default:
			Arrays.sort(selection);
			for (int i = 1; i < selection.length; i++) {
				if ((selection[i] - 1) != selection[i-1]) {
					return false;
				}
				
			}
		}

		return true;
	}
	
	/**
	 * Removes first and then inserts at the target index in the shortened list, keeping labels and
	 * sources aligned.
	 */
	void moveIndex(int from, int to) {
		DataSource<?> ds = _sources.remove(from);
		_list_control.remove(from);
		_sources.add(to, ds);
		_list_control.add(ds.toString(), to);
		fireChangeEvent();
	}
	
	void refreshActions() {
		boolean modifiable = !_init_context._read_only;
		int[] selection = _list_control.getSelectionIndices();
		// When there is no single block, isRange is false and the checks below stop early, so
		// selection[0] is never read on an empty array.
		boolean isRange = sortAndCheckIfRange(selection);
		_add.setEnabled(modifiable);
		_up.setEnabled(modifiable && isRange && selection[0] > 0);
		_down.setEnabled(modifiable && isRange && selection[selection.length-1] < _sources.size()-1);
		_edit.setEnabled(modifiable && selection.length == 1);
		_remove.setEnabled(modifiable && selection.length > 0);
	}

	@Override
	public Control getControl() {
		return _body;
	}

	@Override
	protected void fireChangeEvent() {
		// Clears the cached combined source so that the next getSource call rebuilds it from the
		// edited list.
		_datasource = null;
		super.fireChangeEvent();
		refreshActions();
	}

	@Override
	public void setSource(DatasourceEditorSelectionContext context) {
		DataSource<?> source = context.getSource();
		// A concatenating source keeps its own object as the cached result until the first edit.
		// Any other source is shown as a one-entry list, and null gives an empty one.
		if (source instanceof ConcatenatingDataSource) {
			_datasource = (ConcatenatingDataSource)source;
			refresh(_datasource.getElements());
		}
		else {
			_datasource = null;
			Collection<DataSource<?>> sources = Collections.emptyList();
			if (source != null) {
				sources = Collections.<DataSource<?>> singletonList(source);
			}
			refresh(sources);
		}
	}

	private void refresh(Collection<DataSource<?>> sources) {
		// Works on its own ArrayList copy, so edits never touch the collection passed in.
		_sources = new ArrayList<DataSource<?>>(sources);
		String[] items = new String[_sources.size()];
		for (int i = items.length - 1; i >= 0; i--) {
			items[i] = _sources.get(i).toString();
		}
		_list_control.setItems(items);
		refreshActions();
	}

	ArrayList<DataSource<?>> _sources = new ArrayList<DataSource<?>>();

	@Override
	@SuppressWarnings("unchecked")
	public DataSource<?> getSource() {
		// No sources gives null, and one source is returned itself rather than wrapped. Two or
		// more are wrapped in a new ConcatenatingDataSource, which stays cached until the next
		// change.
		if (_datasource == null) {
			switch (_sources.size()) {
			case 0: return null;
			case 1: return _sources.get(0);
			default:
				@SuppressWarnings("rawtypes")
				Collection list = _sources;
				_datasource = new ConcatenatingDataSource(
						DataSourceInitializer.createUserInitiatedContext(),
						list);
			}
		}
		return _datasource;
	}

	/**
	 * Item i always shows the text of _sources.get(i), and every mutation updates both at the same
	 * index.
	 */
	final List _list_control;
	private ConcatenatingDataSource _datasource;
	
	final IAction _up;
	final IAction _down;
	final IAction _add;
	final IAction _edit;
	final IAction _remove;

	private static IAction createAction(String label, String image,
			Runnable r) {
		// The label is a text key resolved through TextFactory, and the image is loaded from the
		// shared image cache.
		RunnerAction action = new RunnerAction(TextFactory.getText(label), r);
		if (image != null) {
			action.setImageDescriptor(WPImageCache.getInstance()
					.getImageDescriptor(image));
		}
		return action;
	}
}
