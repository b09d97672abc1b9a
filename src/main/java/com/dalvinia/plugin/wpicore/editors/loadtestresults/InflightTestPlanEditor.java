/*
 * Builds a one-row strip shown while a stepped live test plan runs: a pause/stop control panel,
 * read-only fields for the current step, the next step and the time left in the step, and a simple
 * test plan panel. When the active test plan is a stepped harness, a step-progress listener posts
 * updates to the UI thread that refresh these fields and the panel's in-flight marker. Edits made
 * in the embedded test plan panel are pushed back into the running harness before being forwarded
 * to the caller's EditPanelUser.
 */
package com.dalvinia.plugin.wpicore.editors.loadtestresults;

import com.webperfcenter.trainer.controller.LoadtestController;
import com.webperfcenter.trainer.model.testplan.IHumanReadableTestPlanStep;
import com.webperfcenter.trainer.model.testplan.ILiveTestPlanListener;
import com.webperfcenter.trainer.model.testplan.SteppedLiveTestPlanHarness;
import com.webperfcenter.util.DateUtil;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.plugin.wpicore.editors.loadtest.EditPanelUser;
import com.dalvinia.plugin.wpicore.editors.loadtest.TestPlanBasePanel;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class InflightTestPlanEditor
{
	public InflightTestPlanEditor(Composite parent, EditPanelUser user)
	{
		createControl(parent);
		_user = user;
	}

	public Control createControl(Composite parent)
	{
		_root_control = new Composite(parent, SWT.NONE);
		// Eight columns place the control panel, the three label/field pairs and the test plan
		// panel in a single row.
		_root_control.setLayout(new GridLayout(8, false));
		
		// The control panel is created with in-flight pause durations turned off.
		new LoadTestControlPanel(false).createControl(_root_control).setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
	
		Label l = new Label(_root_control, SWT.NONE);
		l.setText(TextFactory.getText("InflightTestPlanEditor.current_step"));
		l.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));

		_current_step_description = new Text(_root_control, SWT.BORDER | SWT.READ_ONLY);
		_current_step_description.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
	
		l = new Label(_root_control, SWT.NONE);
		l.setText(TextFactory.getText("InflightTestPlanEditor.next_step"));
		l.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
	
		_next_step_description = new Text(_root_control, SWT.BORDER | SWT.READ_ONLY);
		_next_step_description.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		l = new Label(_root_control, SWT.NONE);
		l.setText(TextFactory.getText("InflightTestPlanEditor.step_timing"));
		l.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));

		_step_timing_description = new Text(_root_control, SWT.BORDER | SWT.READ_ONLY);
		_step_timing_description.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		
		_base_panel = new TestPlanBasePanel(_root_control, createEditPanelUser(), TestPlanBasePanel.Style.SIMPLE);
		// The panel's in-flight marker starts at (1, 1) until the first step-progress event
		// supplies the real elapsed time and user level.
		_base_panel.setInflightStatus(1, 1);
		_base_panel.getControl().setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));

		addHooks();

		return getControl();
	}

	public Control getControl()
	{
		return _root_control;
	}

	private EditPanelUser createEditPanelUser()
	{
		// This adapter lets the embedded panel edit freely (it is always modifiable and has no
		// legacy hostname redirect) and routes its change events through the live harness.
		return new EditPanelUser()
		{
			public boolean isModifiable()
			{
				return true;
			}
	
			public boolean hasLegacyHostnameRedirect()
			{
				return false;
			}
	
			public void handleEvent(EventSource item)
			{
				// On each change, the panel's plan is rebuilt, installed into the running harness
				// and also kept as the source factory hint. With no active plan, only the outer
				// user is notified.
				SteppedLiveTestPlanHarness harness = (SteppedLiveTestPlanHarness)LoadtestController.getInstance().getActiveTestPlan();
				if (harness != null)
				{
					harness.setTestPlan(_base_panel.createTestPlan().createTestPlan());
					harness.setSourceFactoryHint(_base_panel.createTestPlan());
				}
				
				_user.handleEvent(item);
			}
		};
	}

	private void addHooks()
	{
		// Without an active plan nothing is hooked up, so the fields stay empty and the panel
		// keeps its placeholder status.
		final SteppedLiveTestPlanHarness harness = (SteppedLiveTestPlanHarness)LoadtestController.getInstance().getActiveTestPlan();
		if (harness == null) { return; }
		
		_base_panel.setProfile(LoadtestController.getInstance().getTestResult().getLoadProfile());
		
		harness.addListener(new ILiveTestPlanListener()
		{
			public void testPlanStepProgress(final EventType type, final IHumanReadableTestPlanStep step)
			{
				// Events can arrive off the UI thread, so they are posted with asyncExec. Disposal
				// is checked both before posting and again when the runnable runs, because the
				// editor may close in between.
				if (_root_control.isDisposed()) return;
				
				_root_control.getDisplay().asyncExec(new Runnable()
				{
					public void run()
					{
						if (_root_control.isDisposed()) return;
						
						if (type  == EventType.STEP_IN_PROGRESS)
						{
							// Elapsed time is measured in milliseconds from the controller's start
							// time.
							_base_panel.setInflightStatus((System.currentTimeMillis() - LoadtestController.getInstance().getStartTime()), step.getUserLevel());
						}
						
						switch (type)
						{
							case STEP_IN_PROGRESS:
							
								setTextAndTooltip(_current_step_description, step.getName());
	
								// The step start is relative to the test start, so adding the
								// start time minus now gives the milliseconds left. For example, a
								// step starting at 60000 with a duration of 30000, checked 50000
								// ms into the test, leaves 40000.
								long ends_at = step.getStartTimeMillis() + step.getDurationMillis();
								ends_at += LoadtestController.getInstance().getStartTime() - System.currentTimeMillis();
	
								// Below one second, including an overdue step whose remainder is
								// negative, "..." is shown instead of a duration.
								if (ends_at < 1000)
								{
									setTextAndTooltip(_step_timing_description, "...");
								}
								else
								{
									setTextAndTooltip(_step_timing_description, DateUtil.toDurationString(ends_at, 1));
								}
	
								break;
								
							// Any other event type leaves the fields unchanged.
							case STEP_UPCOMMING:
							
								setTextAndTooltip(_next_step_description, step.getName());
								break;
						}
					}
				});
			}
		});
	}

	/**
	 * The tooltip repeats the value so that step names cut off by the field width stay readable.
	 */
	private static void setTextAndTooltip(Text text, String value)
	{
		text.setText(value);
		text.setToolTipText(value);
	}

	private Text _current_step_description;
	private Text _step_timing_description;
	private Text _next_step_description;
	private TestPlanBasePanel _base_panel;
	private Composite _root_control;
	private EditPanelUser _user;
}
