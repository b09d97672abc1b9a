/*
 * Builds a one-row SWT editor, made of a checkbox, a spinner from 1 to 100 and a trailing label,
 * for a replay retention limit. The limit is stored either on a single test case or as the system
 * default, chosen through a ReplayRetentionLimitContext. setContext loads the current limit,
 * treating a value above zero as limiting, and clears the modified flag. The widget listeners set
 * that flag on any change, and applySelection writes back only when it is set. Both context
 * classes store a disabled limit as 0.
 */
package com.dalvinia.plugin.wpicore.replay;

import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.trainer.model.SystemProperties;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.swt.events.ControlEnableSynchronizer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Spinner;

public class ReplayRetentionLimitEditor {

	private final Composite _control;
	private final Button _limit_active;
	private final Spinner _selected_value;
	private ReplayRetentionLimitContext _context;
	/**
	 * Set by the widget listeners and cleared by setContext. It decides whether applySelection
	 * writes anything.
	 */
	boolean _modified;

	public ReplayRetentionLimitEditor(Composite parent) {
		_control = new Composite(parent, SWT.NONE);

		RowLayout layout = new RowLayout(SWT.HORIZONTAL);
		layout.center = true;
		layout.marginBottom = 0;
		layout.marginTop = 0;
		layout.marginLeft = 0;
		layout.marginRight = 0;

		_control.setLayout(layout);

		_limit_active = new Button(_control, SWT.CHECK);
		_limit_active.setText(TextFactory.getText("ReplayRetentionLimitEditor.limitmessage1"));

		_selected_value = new Spinner(_control, SWT.BORDER);
		// The arguments are selection 1, minimum 1, maximum 100, 0 decimal digits, increment 1 and
		// page increment 10.
		_selected_value.setValues(1, 1, 100, 0, 1, 10);


		Listener modifylistener = new Listener() {
			public void handleEvent(Event event) {
				_modified = true;
			}
		};

		_limit_active.addListener(SWT.Selection, modifylistener);
		_selected_value.addListener(SWT.Modify, modifylistener);


		ControlEnableSynchronizer.synchronize(_limit_active, _selected_value, false);


		Label messagemore = new Label(_control, SWT.NONE);
		messagemore.setText(TextFactory.getText("ReplayRetentionLimitEditor.limitmessage2"));

	}


	/** Get the GUI control that should be added to the dialog. */
	public Control getControl() {
		return _control;
	}

	/**
	 * Precondition: setContext must have been called first, or _context is null when there are
	 * changes to write. With no changes since setContext, nothing is written. For example,
	 * unchecked with spinner 5 calls setLimit(false, 5), and the context stores 0.
	 */
	public void applySelection() {

		if (!_modified) {
			return;
		}

		_context.setLimit(_limit_active.getSelection(), _selected_value.getSelection());
	}

	/** Populate the editor with the current limit of the given context. */
	public void setContext(ReplayRetentionLimitContext context) {

		// A limit of 0 or below means unlimited: the box is unchecked, the spinner is disabled and
		// keeps its previous value. A limit of 20 checks the box and shows 20.
		int value = context.getEffectiveLimit();

		final boolean limiting = value > 0;

		_limit_active.setSelection(limiting);
		_selected_value.setEnabled(limiting);
		if (limiting) {
			_selected_value.setSelection(value);
		}
		// The flag is reset after the widgets are updated, so the programmatic changes above are
		// not counted as user edits.
		_modified = false;
		// Stored last, as the target that applySelection writes to.
		_context = context;

	}

	public void setContext(HTTPTestCase testcase) {
		setContext(new TestcaseReplayRententionLimitContext(testcase));
	}

	public void setContext(SystemProperties sysprops) {
		setContext(new DefaultReplayRententionLimitContext(sysprops));
	}


	/**
	 * getEffectiveLimit returns a value where above zero means limiting. setLimit receives the
	 * checkbox state and the spinner value.
	 */
	public static interface ReplayRetentionLimitContext {
		int getEffectiveLimit();
		void setLimit(boolean enabled, int value);
	}

	public static class TestcaseReplayRententionLimitContext implements ReplayRetentionLimitContext {

		private final HTTPTestCase _testcase;

		TestcaseReplayRententionLimitContext(HTTPTestCase testcase) {
			_testcase = testcase;
		}


		@Override
		public int getEffectiveLimit() {
			// Reads the test case's effective limit, while setLimit writes through
			// setReplayRetentionLimit.
			return _testcase.getEffectiveReplayRetentionLimit();
		}


		@Override
		public void setLimit(boolean enabled, int value) {
			// A disabled limit is stored as 0, which setContext later reads back as unlimited.
			if (!enabled) {
				value = 0;
			}
			_testcase.setReplayRetentionLimit(value);
		}

	}

	public static class DefaultReplayRententionLimitContext implements ReplayRetentionLimitContext {

		private final SystemProperties _systemprops;

		DefaultReplayRententionLimitContext(SystemProperties sysprops) {
			_systemprops = sysprops;
		}


		@Override
		public int getEffectiveLimit() {
			// Reads and writes the system-wide default rather than any single test case's limit.
			return _systemprops.getDefaultReplayRententionLimit();
		}


		@Override
		public void setLimit(boolean enabled, int value) {
			// As in the test-case context, a disabled limit becomes 0, whatever the spinner shows.
			if (!enabled) {
				value = 0;
			}
			_systemprops.setDefaultReplayRetentionLimit(value);
		}

	}




}
