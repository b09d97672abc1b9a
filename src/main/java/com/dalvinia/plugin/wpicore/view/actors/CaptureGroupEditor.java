/*
 * Editor for up to 20 capture groups, built from a fixed array of CaptureGroupEditBox rows of
 * which only the first _num_visible_boxes are shown, with plus and minus buttons changing that
 * count. Every box event runs through fireEvent, which first decides whether the store-to-variable
 * choice may be given up, passes that to all boxes and the minus button, then notifies registered
 * listeners. Getters return arrays sized to the visible count, holding null wherever a row is in a
 * different mode. The setters load values into rows from index 0 and then set the visible count
 * from the list size.
 */
package com.dalvinia.plugin.wpicore.view.actors;

import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.plugin.wpicore.view.actors.CaptureGroupEditBox.CaptureGroupMode;
import com.dalvinia.repository.Repository;
import com.dalvinia.swt.WPImageCache;
import com.dalvinia.trainer.playback.datasource2.DataSource;

import java.util.ArrayList;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

public class CaptureGroupEditor {
	public CaptureGroupEditor(final Composite src_parent,
			final Repository repo, final HTTPTestCase testcase) {
		_parent = new Composite(src_parent, SWT.NONE);
		_parent.setLayout(new GridLayout(2, false));

		// All rows are created up front, and changing the count only shows or hides them.
		_boxes = new CaptureGroupEditBox[MAX_BOXES];
		for (int i = 0; i < _boxes.length; i++) {
			_boxes[i] = new CaptureGroupEditBox(_parent, i, repo, testcase);
			_boxes[i].getControl().setLayoutData(
					new GridData(SWT.FILL, SWT.BEGINNING, true, false, 2, 1));
		}

		final Composite button_box = new Composite(_parent, SWT.NONE);
		button_box.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false,
				false, 2, 1));
		button_box.setLayout(new GridLayout(2, false));

		// Both buttons sit directly in the two-column grid of _parent, next to each other under
		// the rows.
		_minus = new Button(_parent, SWT.PUSH);
		_plus = new Button(_parent, SWT.PUSH);
		_plus.setImage(WPImageCache.getInstance().getImage("add_button.gif"));
		_minus.setImage(WPImageCache.getInstance().getImage("delete_button.gif"));

		_plus.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetSelected(final SelectionEvent event) {
				// No bounds check here; setNumberOfVisibleBoxes clamps the value and disables the
				// button at its limit.
				setNumberOfVisibleBoxes(_num_visible_boxes + 1);
			}

			@Override
			public void widgetDefaultSelected(final SelectionEvent event) {
			}
		});

		_minus.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetSelected(final SelectionEvent event) {
				setNumberOfVisibleBoxes(_num_visible_boxes - 1);
			}

			@Override
			public void widgetDefaultSelected(final SelectionEvent event) {
			}
		});
		_plus.setToolTipText(TextFactory
				.getText("CaptureGroupEditor.add_remove_capture_group"));
		_minus.setToolTipText(TextFactory
				.getText("CaptureGroupEditor.add_remove_capture_group"));
		Listener fire_event_listener = new Listener() {
			@Override
			public void handleEvent(Event event) {
				fireEvent(event);
			}
		};
		// One listener is shared by all rows, so any row's change runs fireEvent.
		for (CaptureGroupEditBox box : _boxes) {
			box.addListener(fire_event_listener);
		}
		// Applies the starting count of 1: hides rows 1 to 19, sets the buttons and fires a null
		// event.
		setNumberOfVisibleBoxes(_num_visible_boxes);
	}

	private final CaptureGroupEditBox[] _boxes;
	private final Composite _parent;
	/**
	 * Visible row count, kept between 1 and MAX_BOXES; the getters and checks only look at rows
	 * below it.
	 */
	private int _num_visible_boxes = 1;
	private final Button _plus;
	private final Button _minus;

	/**
	 * Clamps to 1..MAX_BOXES, so 0 becomes 1 and 25 becomes 20.
	 */
	public void setNumberOfVisibleBoxes(int num_visible_boxes) {
		if (num_visible_boxes > MAX_BOXES)
			num_visible_boxes = MAX_BOXES;
		if (num_visible_boxes < 1)
			num_visible_boxes = 1;

		_plus.setEnabled(num_visible_boxes < MAX_BOXES);
		_minus.setEnabled(num_visible_boxes > 1);
		_num_visible_boxes = num_visible_boxes;
		for (int i = 0; i < _boxes.length; i++) {
			if (i < num_visible_boxes) {
				_boxes[i].getControl().setVisible(true);
				((GridData) _boxes[i].getControl().getLayoutData()).exclude = false;
			} else {
				_boxes[i].getControl().setVisible(false);
				((GridData) _boxes[i].getControl().getLayoutData()).exclude = true;
			}
		}
		boolean can_user_remove_user_variable_item = hasMoreThanOneStoreToUserStateVariableItem();
		// The minus state is worked out again here with the store-item rule, replacing the simple
		// count check above.
		setCanRemoveStoreToUserStateVariableItem(can_user_remove_user_variable_item);
		layoutAncestors();
		// Listeners get a null event here, so they must not depend on its fields.
		fireEvent(null);
	}

	/**
	 * Lays out every composite from _parent up the chain until getParent returns null, so the size
	 * change of a row reaches the top-level window.
	 */
	private void layoutAncestors() {
		Composite ctrl = _parent;
		do {
			ctrl.layout();
			ctrl = ctrl.getParent();
		} while (ctrl != null);
	}

	public Composite getControl() {
		return _parent;
	}

	public String[] getVariableNames() {
		// Entries for rows not in store mode stay null; with rows in store, datasource and store
		// modes, result is {name, null, name}.
		String[] result = new String[_num_visible_boxes];
		for (int i = 0; i < _num_visible_boxes; i++) {
			if (_boxes[i].getCaptureGroupMode() == CaptureGroupMode.STORE_USER_STATE_VARIABLE) {
				result[i] = _boxes[i].getUserStateVariableName();
			}
		}
		return result;
	}

	public DataSource[] getDatasources() {
		DataSource[] result = new DataSource[_num_visible_boxes];
		for (int i = 0; i < _num_visible_boxes; i++) {
			if (_boxes[i].getCaptureGroupMode() == CaptureGroupMode.MATCH_DATASOURCE) {
				result[i] = _boxes[i].getDataSource();
			}
		}
		return result;
	}

	public void addListener(final Listener listener) {
		_listeners.add(listener);
	}

	public boolean verifyVariableNamesFilled() {
		for (int i = 0; i < _num_visible_boxes; i++) {
			// A name that is empty after trim, such as "  ", fails the check; non-store rows are
			// skipped.
			if (_boxes[i].getCaptureGroupMode() == CaptureGroupMode.STORE_USER_STATE_VARIABLE
					&& _boxes[i].getUserStateVariableName().trim().isEmpty()) {
				return false;
			}
		}
		return true;
	}

	public void setVariableNames(ArrayList<String> variable_names) {
		// Null entries leave that row untouched, and entries past index 19 are ignored.
		for (int i = 0; i < _boxes.length && i < variable_names.size(); i++) {
			if (variable_names.get(i) != null) {
				_boxes[i].setUserStateVariableName(variable_names.get(i));
			}
		}

		// The count comes from the list size, so an empty list still shows one row and 30 entries
		// show 20.
		setNumberOfVisibleBoxes(variable_names.size());
	}

	/**
	 * Counts only visible rows in store mode; the answer is true for two or more.
	 */
	private boolean hasMoreThanOneStoreToUserStateVariableItem() {
		int total_added_user_rule_item = 0;
		for (int i = 0; i < _num_visible_boxes; i++) {
			if (_boxes[i].getCaptureGroupMode() == CaptureGroupMode.STORE_USER_STATE_VARIABLE) {
				total_added_user_rule_item++;
			}
		}
		if (total_added_user_rule_item >= 2) {
			return true;
		} else {
			return false;
		}
	}

	private void setCanRemoveStoreToUserStateVariableItem(
			boolean can_remove_user_state_variable_item) {
		for (CaptureGroupEditBox box : _boxes) {
			box.setCanRemoveStoreToUserStateVariableItem(can_remove_user_state_variable_item);
		}
		// Minus is enabled when more than one row is shown and either two or more store rows exist
		// or the last visible row is not a store row; with modes datasource, unused, store there
		// is one store row and it is last, so minus is disabled.
		_minus.setEnabled(_num_visible_boxes > 1
				&& (can_remove_user_state_variable_item || _boxes[_num_visible_boxes - 1]
						.getCaptureGroupMode() != CaptureGroupMode.STORE_USER_STATE_VARIABLE));
	}

	public void setDataSources(ArrayList<DataSource> datasources) {
		for (int i = 0; i < _boxes.length && i < datasources.size(); i++) {
			if (datasources.get(i) != null) {
				_boxes[i].setDatasource(datasources.get(i));
			}
		}

		setNumberOfVisibleBoxes(datasources.size());
	}

	/**
	 * Only changes the rows' modes; the visible count, button states and listeners are left as
	 * they were.
	 */
	public void setAllUnused() {
		for (final CaptureGroupEditBox box : _boxes) {
			box.setCaptureGroupMode(CaptureGroupMode.DONOT_USE);
		}
	}

	private void fireEvent(Event e) {
		// Recomputed on every event so a mode change in one row can lock or unlock the combos of
		// the others.
		boolean b = hasMoreThanOneStoreToUserStateVariableItem();
		setCanRemoveStoreToUserStateVariableItem(b);

		for (Listener l : _listeners) {
			l.handleEvent(e);
		}
	}

	private final ArrayList<Listener> _listeners = new ArrayList<Listener>();

	/**
	 * Fixed size of _boxes and upper limit for the visible count.
	 */
	private static final int MAX_BOXES = 20;
}
