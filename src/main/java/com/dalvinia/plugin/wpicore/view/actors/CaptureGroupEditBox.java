/*
 * One numbered row of a capture-group editor: a read-only combo picks one of three modes, and a
 * stacked area below shows either a text field for a user state variable name or a read-only data
 * source field whose edit button opens a data source dialog. The combo's selection index is the
 * only record of the mode, so every getter reads it and returns null for the value that is not
 * active. setCaptureGroupMode keeps the combo, the stack's top control and the combo's enabled
 * state in step. Setters called from code raise _is_modify_region so listeners added through
 * addListener do not see their modify events.
 */
package com.dalvinia.plugin.wpicore.view.actors;

import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.util.Debug;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.plugin.wpicore.editors.transaction.DataSourceEditorEntries;
import com.dalvinia.plugin.wpicore.editors.transaction.DataSourceEditorEntry;
import com.dalvinia.plugin.wpicore.editors.transaction.DatasourceEditDialog;
import com.dalvinia.plugin.wpicore.editors.transaction.DatasourceEditorInitializationContext;
import com.dalvinia.repository.Repository;
import com.dalvinia.swt.WPImageCache;
import com.dalvinia.trainer.playback.datasource.UserStateSource;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;

public class CaptureGroupEditBox {
	/**
	 * Builds the index label, the combo and the stack, then starts in store mode; _stack must be
	 * created before SelectableDatasourceField, because that field's constructor puts its body
	 * inside _stack.
	 */
	public CaptureGroupEditBox(final Composite src_parent, final int index,
			final Repository repo, final HTTPTestCase testcase) {
		_repository = repo;
		_testcase = testcase;
		_parent = new Composite(src_parent, SWT.NONE);
		_parent.setLayout(new GridLayout(4, false));
		final Label number = new Label(_parent, SWT.NONE);
		number.setText(Long.toString(index) + ".");
		number.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		// The order of these three items gives indices 0, 1 and 2, which setCaptureGroupMode and
		// getCaptureGroupMode map to the enum values, so all three must change together.
		_combo = new Combo(_parent, SWT.READ_ONLY);
		_combo.add(TextFactory
				.getText("CaptureGroupEditPane.store_to_user_state_variable"));
		_combo.add(TextFactory
				.getText("CaptureGroupEditPane.match_against_data_source"));
		_combo.add(TextFactory.getText("CaptureGroupEditPane.unused"));

		_combo.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				updateCaptureGroupMode();
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent event) {
			}
		});
		_stack = new Composite(_parent, SWT.NONE);
		_stack.setLayout(new StackLayout());
		_stack.setLayoutData(new GridData(GridData.FILL, GridData.BEGINNING, true,
				false));
		_user_state_variable_box = new Composite(_stack, SWT.NONE);
		_user_state_variable_box.setLayout(new GridLayout(1, false));
		_user_state_variable_name = new Text(_user_state_variable_box,
				SWT.BORDER);
		_user_state_variable_name.setLayoutData(new GridData(GridData.FILL,
				SWT.CENTER, true, false));
		// No prompt label, and required is true, so the edit dialog also offers unconfigured
		// entries; it starts with a UserStateSource created with an empty name.
		_edit_datasource = new SelectableDatasourceField(null, true);
		UserStateSource ds = new UserStateSource(
				DataSourceInitializer.createUserInitiatedContext(), "");
		_edit_datasource.setDatasource(ds);

		setCaptureGroupMode(CaptureGroupMode.STORE_USER_STATE_VARIABLE);
	}

	public enum CaptureGroupMode {
		STORE_USER_STATE_VARIABLE, MATCH_DATASOURCE, DONOT_USE;
	}

	public void setCaptureGroupMode(final CaptureGroupMode mode) {
		// DONOT_USE hides the whole stack, and its case below still picks the variable box so the
		// stack always has a top control.
		_stack.setVisible(mode != CaptureGroupMode.DONOT_USE);
		switch (mode) {
		case STORE_USER_STATE_VARIABLE:
			_combo.select(0);
			((StackLayout) _stack.getLayout()).topControl = _user_state_variable_box;
			break;
		case MATCH_DATASOURCE:
			_combo.select(1);
			((StackLayout) _stack.getLayout()).topControl = _edit_datasource._body;
			break;
		case DONOT_USE:
			_combo.select(2);
			((StackLayout) _stack.getLayout()).topControl = _user_state_variable_box;
			break;
		}

		// Re-applies the stored flag because whether the combo is enabled depends on the index
		// just selected.
		setCanRemoveStoreToUserStateVariableItem(_can_remove_user_variable);
		// Laying out the stack and then the row is what makes StackLayout show the new top
		// control.
		_stack.layout();
		_parent.layout();
	}

	/**
	 * Runs after the user has already changed the combo, so it only brings the stack and enabled
	 * state into line with that choice.
	 */
	private void updateCaptureGroupMode() {
		setCaptureGroupMode(getCaptureGroupMode());
	}

	public CaptureGroupMode getCaptureGroupMode() {
		switch (_combo.getSelectionIndex()) {
		case 0:
			return CaptureGroupMode.STORE_USER_STATE_VARIABLE;
		case 1:
			return CaptureGroupMode.MATCH_DATASOURCE;
		case 2:
			return CaptureGroupMode.DONOT_USE;
		// getSelectionIndex gives -1 when nothing is selected, which is logged and treated as
		// store mode.
		default:
			Debug.log.out("CaptureGroupEditBox: no case statement");
			return CaptureGroupMode.STORE_USER_STATE_VARIABLE;
		}
	}

	public void setUserStateVariableName(final String variable_name) {
		setCaptureGroupMode(CaptureGroupMode.STORE_USER_STATE_VARIABLE);
		try {
			// Modify events raised by setText are dropped while this is true, and the finally
			// block clears it even if setText throws.
			_is_modify_region = true;
			if (!_user_state_variable_name.getText().equals(variable_name)) {
				_user_state_variable_name.setText(variable_name);
			}
		} finally {
			_is_modify_region = false;
		}
	}

	public void setDatasource(final DataSource ds) {
		setCaptureGroupMode(CaptureGroupMode.MATCH_DATASOURCE);
		try {
			_is_modify_region = true;
			_edit_datasource.setDatasource(ds);
		} finally {
			_is_modify_region = false;
		}
	}

	/**
	 * Null means the row is in another mode, not that the name is empty.
	 */
	public String getUserStateVariableName() {
		if (getCaptureGroupMode() == CaptureGroupMode.STORE_USER_STATE_VARIABLE) {
			return _user_state_variable_name.getText();
		} else {
			return null;
		}
	}

	public DataSource getDataSource() {
		if (getCaptureGroupMode() == CaptureGroupMode.MATCH_DATASOURCE) {
			// May still be null in datasource mode, because the dialog accepts a null source.
			return _edit_datasource._source;
		} else {
			return null;
		}
	}

	public Control getControl() {
		return _parent;
	}

	/**
	 * The combo gets the caller's listener directly, so selection changes always reach it, while
	 * modify events from both text fields go through the wrapper and are dropped during setter
	 * calls.
	 */
	public void addListener(final Listener listener) {
		final Listener modify_listener = new Listener() {
			@Override
			public void handleEvent(Event event) {
				if (!_is_modify_region) {
					listener.handleEvent(event);
				}
			}
		};
		_combo.addListener(SWT.Selection, listener);
		_user_state_variable_name.addListener(SWT.Modify, modify_listener);
		_edit_datasource._text.addListener(SWT.Modify, modify_listener);
	}

	public void setCanRemoveStoreToUserStateVariableItem(
			final boolean can_remove_user_variable) {
		_can_remove_user_variable = can_remove_user_variable;
		// The combo is disabled only when removal is not allowed and the row is in store mode
		// (index 0), which locks that row as a store item; with index 1 or 2 it stays enabled
		// whatever the flag.
		_combo.setEnabled(_can_remove_user_variable
				|| _combo.getSelectionIndex() == 1
				|| _combo.getSelectionIndex() == 2);
	}

	private final Composite _parent;
	private final Composite _stack;

	// user state variable box
	private final Composite _user_state_variable_box;
	private final Text _user_state_variable_name;

	// datasource box
	private final SelectableDatasourceField _edit_datasource;
	private Repository _repository;
	private HTTPTestCase _testcase;

	private final Combo _combo;
	private boolean _can_remove_user_variable = true;

	private boolean _is_modify_region = false;

	/**
	 * Read-only text showing the chosen data source, plus a button that edits it in a modal
	 * dialog; _source holds the value and _text only displays it.
	 */
	private class SelectableDatasourceField {
		SelectableDatasourceField(final String prompt_text,
				final boolean required) {
			_body = new Composite(_stack, SWT.NONE);
			_body.setLayout(new GridLayout(3, false));
			_body.setLayoutData(new GridData(GridData.FILL, GridData.BEGINNING,
					true, false));
			_required = required;

			// The label is optional; with a null prompt the grid's first cell is the text field.
			if (prompt_text != null) {
				final Label label = new Label(_body, SWT.NONE);
				label.setText(TextFactory.getText(prompt_text));
				label.setLayoutData(new GridData(GridData.FILL, GridData.CENTER,
						false, false));
			}
			_text = new Text(_body, SWT.BORDER);
			// Not editable, so the dialog is the only way for the user to change the source.
			_text.setEditable(false);
			_text.setLayoutData(new GridData(GridData.FILL, GridData.CENTER,
					true, false));

			final Button button = new Button(_body, SWT.PUSH);
			button.setImage(WPImageCache.getInstance().getImage("edit.gif"));
			button.setLayoutData(new GridData(GridData.CENTER,
					GridData.CENTER, false, false));
			button.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(final SelectionEvent e) {
					// The dialog lists simple and user state entries, and unconfigured entries
					// only when _required is set; otherwise a null attribute is passed.
					final DatasourceEditorInitializationContext context = new DatasourceEditorInitializationContext(
							_repository,
							_testcase,
							DataSourceEditorEntries.byAttributes(
									DataSourceEditorEntry.Attribute.SIMPLE,
									DataSourceEditorEntry.Attribute.USER_STATE,
									_required ? DataSourceEditorEntry.Attribute.UNCONFIGURED
											: null), false);
					final DatasourceEditDialog dialog = new DatasourceEditDialog(
							((Control) e.widget).getShell(), context, _source);
					// Null is an accepted result, so _source can become null here.
					dialog.setNullSourceOk(true);
					dialog.setBlockOnOpen(true);
					// Only OK replaces the source; cancelling keeps the old one.
					if (dialog.open() == Window.OK) {
						setDatasource(dialog.getDataSource());
					}
				}
			});
		}

		public void setDatasource(final DataSource source) {
			_source = source;
			if (_source != null) {
				// The field shows the source's toString, or an empty string when there is none.
				_text.setText(_source.toString());
			} else {
				_text.setText("");
			}
		}

		public DataSource getDatasource() {
			return _source;
		}

		private final Composite _body;
		private final boolean _required;
		private final Text _text;
		private DataSource _source;
	}
}
