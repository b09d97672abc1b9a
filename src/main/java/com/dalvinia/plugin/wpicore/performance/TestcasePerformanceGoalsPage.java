/*
 * Edits a testcase's default page-duration goal and, for HTTP testcases only, its default
 * transaction-duration goal. Each goal gets a group with a no-goal radio button, a goal radio
 * button and a duration widget. The duration widget is enabled only while the goal button is
 * checked, and widgetSelected keeps that in step. The constructor loads the current goals into the
 * widgets, and saveSettings must be called to write them back. Saved values are also kept in the
 * goal classes' static LAST_ENTERED fields, which prefill the duration on later pages whose
 * testcase has no goal.
 */
package com.dalvinia.plugin.wpicore.performance;

import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.trainer.model.SystemProperties;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.datamodel.goals.NoPageDurationGoal;
import com.dalvinia.datamodel.goals.NoTransactionDurationGoal;
import com.dalvinia.datamodel.goals.PageDurationGoal;
import com.dalvinia.datamodel.goals.TransactionDurationGoal;
import com.dalvinia.plugin.wpicore.widgets.duration.DurationWidget;
import com.dalvinia.realbrowsers.model.testcase.ITestcase;
import com.dalvinia.swt.Spacer;
import com.dalvinia.util.Duration;

import java.util.EnumSet;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;

public class TestcasePerformanceGoalsPage extends Composite implements
		SelectionListener {

	public TestcasePerformanceGoalsPage(Composite parent, ITestcase testcase) {
		super(parent, SWT.NONE);

		_testcase = testcase;

		// One column, so the page group and the optional transaction group stack vertically.
		this.setLayout(new GridLayout(1, false));

		Group group = new Group(this, SWT.NONE);
		// Three columns: the radio buttons span all three, while a spacer in the first column
		// indents the duration widget, which spans the other two.
		group.setLayout(new GridLayout(3, false));
		group.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false, 1, 1));
		group.setText(TextFactory.getText("Page_Duration"));

		_no_page_goal_button = new Button(group, SWT.RADIO);
		_no_page_goal_button.setText(TextFactory.getText("No_default_goal"));
		_no_page_goal_button.setLayoutData(new GridData(SWT.FILL, GridData.CENTER,
				true, false, 3, 1));
		_no_page_goal_button.addSelectionListener(this);

		_page_goal_button = new Button(group, SWT.RADIO);
		_page_goal_button
				.setText(TextFactory.getText("TestcasePerformanceSettingsEditor.default"));
		_page_goal_button.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true,
				false, 3, 1));
		_page_goal_button.addSelectionListener(this);

		Spacer spacer = new Spacer(group, 20, 10);
		spacer.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, false, false, 1,
				1));

		_page_goal_duration = new DurationWidget(group, SWT.NONE,
				EnumSet.of(Duration.Unit.MILLISECONDS, Duration.Unit.SECONDS, Duration.Unit.MINUTES));
		_page_goal_duration.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER,
				false, false, 2, 1));

		PageDurationGoal defaultDurationGoal = testcase
				.getDefaultDurationGoal();
		// A null goal and a NoPageDurationGoal both count as no goal. Only a real goal checks the
		// goal button and shows its max duration, which is held in milliseconds.
		if ((defaultDurationGoal != null)
				&& !(defaultDurationGoal instanceof NoPageDurationGoal)) {
			_page_goal_button.setSelection(true);
			_page_goal_duration.setEnabled(true);
			_page_goal_duration
					.setSelection(Duration
							.millisecondsToDuration(defaultDurationGoal
									.getMaxDuration()));
		} else {
			_no_page_goal_button.setSelection(true);
			_page_goal_duration.setEnabled(false);
			// The disabled widget is still prefilled, so checking the goal button offers a value.
			// It uses the value last saved through saveSettings (4000 ms after an earlier 4 second
			// save) or, while LAST_ENTERED is not positive, the system-wide default.
			if (PageDurationGoal.LAST_ENTERED > 0) {
				int ms_duration = PageDurationGoal.LAST_ENTERED;
				_page_goal_duration.setSelection(Duration
						.millisecondsToDuration(ms_duration));
			} else {
				_page_goal_duration
						.setSelection(Duration
								.millisecondsToDuration(SystemProperties
										.getInstance()
										.getDefaultPageDurationGoal()));
			}
		}

		// For other testcases the transaction fields stay null, so saveSettings and widgetSelected
		// must guard against or tolerate that.
		if (testcase instanceof HTTPTestCase) {
			HTTPTestCase http_testcase = (HTTPTestCase) testcase;

			group = new Group(this, SWT.NONE);
			group.setLayout(new GridLayout(3, false));
			group.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false, 1,
					1));
			group.setText(TextFactory.getText("Transaction_Duration"));

			_no_txn_goal_button = new Button(group, SWT.RADIO);
			_no_txn_goal_button.setText(TextFactory.getText("No_default_goal"));
			_no_txn_goal_button.setLayoutData(new GridData(SWT.FILL, GridData.CENTER,
					true, false, 3, 1));
			_no_txn_goal_button.addSelectionListener(this);

			_txn_goal_button = new Button(group, SWT.RADIO);
			_txn_goal_button
					.setText(TextFactory.getText("TestcasePerformanceSettingsEditor.default"));
			_txn_goal_button.setLayoutData(new GridData(SWT.FILL, GridData.CENTER,
					true, false, 3, 1));
			_txn_goal_button.addSelectionListener(this);

			spacer = new Spacer(group, 20, 10);
			spacer.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, false, false,
					1, 1));

			_txn_goal_duration = new DurationWidget(group, SWT.NONE, EnumSet
					.of(Duration.Unit.MILLISECONDS, Duration.Unit.SECONDS, Duration.Unit.MINUTES));
			_txn_goal_duration.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER,
					false, false, 2, 1));

			TransactionDurationGoal txn_goal = http_testcase
					.getDefaultTransactionDurationGoal();
			// Same rule as for the page goal: null or the no-goal subclass means no transaction
			// goal.
			if (txn_goal != null && !(txn_goal instanceof NoTransactionDurationGoal)) {
				_txn_goal_button.setSelection(true);
				_txn_goal_duration.setEnabled(true);
				_txn_goal_duration.setSelection(new Duration(txn_goal
						.getMaxDuration(), Duration.Unit.MILLISECONDS));
			} else {
				_no_txn_goal_button.setSelection(true);
				_txn_goal_duration.setEnabled(false);

				// Prefilled the same way as the page widget, from the last saved transaction value
				// or the system default.
				if (TransactionDurationGoal.LAST_ENTERED > 0) {
					_txn_goal_duration.setSelection(new Duration(
							TransactionDurationGoal.LAST_ENTERED, Duration.Unit.MILLISECONDS));
				} else {
					_txn_goal_duration.setSelection(Duration
							.millisecondsToDuration(SystemProperties
									.getInstance()
									.getDefaultTransactionDurationGoal()));
				}
			}
		}
	}

	/**
	 * A checked no-goal button stores a NoPageDurationGoal object, not null, so the testcase
	 * records an explicit absence of a goal.
	 */
	public void saveSettings() {
		if (_no_page_goal_button.getSelection()) {
			_testcase.setDefaultDurationGoal( new NoPageDurationGoal());
		} else {
			// The widget's Duration is converted to milliseconds and narrowed to int; a 4 second
			// selection becomes 4000.
			int goal = (int) _page_goal_duration.getSelection()
					.toMilliSeconds();
			_testcase.setDefaultDurationGoal(new PageDurationGoal(goal));
			// Remembered for prefilling later pages whose testcase has no page goal.
			PageDurationGoal.LAST_ENTERED = goal;
		}

		// This uses the same instanceof test as the constructor, so the transaction widgets exist
		// whenever this branch runs.
		if (_testcase instanceof HTTPTestCase) {
			HTTPTestCase http_testcase = (HTTPTestCase) _testcase;
			if (_no_txn_goal_button.getSelection()) {
				http_testcase.setTransactionDurationGoal( new NoTransactionDurationGoal());
			} else {
				int goal = (int) _txn_goal_duration.getSelection()
						.toMilliSeconds();
				http_testcase.setTransactionDurationGoal(new TransactionDurationGoal(goal));
				TransactionDurationGoal.LAST_ENTERED = goal;
			}
		}
	}

	// implementation of SelectionListener

	public void widgetDefaultSelected(SelectionEvent e) {
	}

	/**
	 * For non-HTTP testcases the transaction buttons are null. Comparing a real event source with
	 * null is simply false, so no null check is needed.
	 */
	public void widgetSelected(SelectionEvent e) {
		if (e.getSource() == _no_page_goal_button) {
			_page_goal_duration.setEnabled(false);
		} else if (e.getSource() == _page_goal_button) {
			_page_goal_duration.setEnabled(true);
		} else if (e.getSource() == _no_txn_goal_button) {
			_txn_goal_duration.setEnabled(false);
		} else if (e.getSource() == _txn_goal_button) {
			_txn_goal_duration.setEnabled(true);
		}
	}

	/**
	 * The testcase this page reads its goals from in the constructor and writes them back to in
	 * saveSettings.
	 */
	private ITestcase _testcase;

	private Button _page_goal_button;

	private Button _no_page_goal_button;

	private DurationWidget _page_goal_duration;

	private Button _txn_goal_button;

	private Button _no_txn_goal_button;

	private DurationWidget _txn_goal_duration;

}
