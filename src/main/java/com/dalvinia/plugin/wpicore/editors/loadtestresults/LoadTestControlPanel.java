/*
 * Builds the pause/stop bar for a running load test and keeps it in sync with the loadtest
 * controller. Toggling pause or changing the duration pauses the active stepped harness for the
 * chosen length and saves that length as the default; releasing the toggle resumes it. A process
 * listener registered with the controller shows or hides the bar, enables the buttons only while a
 * stepped harness is active, and mirrors the harness's pause state. It also attaches a step
 * listener that shows how long the current step has been paused. Both listeners are created once
 * and cached, so the dispose handler can unregister the same instances.
 */
package com.dalvinia.plugin.wpicore.editors.loadtestresults;

import com.webperfcenter.process.ProcessEvent;
import com.webperfcenter.process.iProcessListener;
import com.webperfcenter.trainer.controller.LoadtestController;
import com.webperfcenter.trainer.model.SystemProperties;
import com.webperfcenter.trainer.model.testplan.IHumanReadableTestPlanStep;
import com.webperfcenter.trainer.model.testplan.ILiveTestPlanListener;
import com.webperfcenter.trainer.model.testplan.SteppedLiveTestPlanHarness;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.plugin.wpicore.recording.StopAction;
import com.dalvinia.plugin.wpicore.widgets.duration.DurationWidget;
import com.dalvinia.swt.WPImageCache;
import com.dalvinia.util.Duration;

import java.util.EnumSet;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

public class LoadTestControlPanel
{
	/**
	 * This flag is passed straight to DurationWidget and decides whether the widget is created
	 * with in-flight display enabled.
	 */
	public LoadTestControlPanel(boolean show_inflight_pause_durations)
	{
		_show_inflight_pause_durations = show_inflight_pause_durations;
	}

	public Control createControl(Composite parent)
	{
		_control_bar = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout(4, false);
		layout.verticalSpacing = 0;
		_control_bar.setLayout(layout);
		_control_bar.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));

		Label pause_for = new Label(_control_bar, SWT.NONE);
		pause_for.setText(TextFactory.getText("LoadTestStatus.pause_for"));

		// Only minutes are offered as a unit. The minimum scalar of 1 keeps the pause from
		// reaching zero, which is the same value the resume branch of handlePause sends.
		_pause_duration = new DurationWidget(_control_bar, SWT.NONE, _show_inflight_pause_durations, EnumSet.of(Duration.Unit.MINUTES));
		_pause_duration.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		_pause_duration.setSelection(Duration.millisecondsToDuration(120000L));
		_pause_duration.setMinimumScalarValue(1);
		// The duration saved in SystemProperties replaces the two-minute value set just above.
		_pause_duration.setSelection(SystemProperties.getInstance().getPauseDuration());

		_pause_button = new Button(_control_bar, SWT.TOGGLE);
		_pause_button.setImage(WPImageCache.getInstance().getImage("pause.png"));
		_pause_button.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false));
		// The buttons start disabled unless the active plan is a stepped harness; the process
		// listener re-evaluates this on each controller event.
		_pause_button.setEnabled(LoadtestController.getInstance().getActiveTestPlan() instanceof SteppedLiveTestPlanHarness);

		_stop_button = new Button(_control_bar, SWT.PUSH);
		_stop_button.setImage(WPImageCache.getInstance().getImage("stop.png"));
		_stop_button.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false));
		_stop_button.setEnabled(LoadtestController.getInstance().getActiveTestPlan() instanceof SteppedLiveTestPlanHarness);

		_pause_button.addSelectionListener(getPauseHandler());
		// One handler serves both widgets, so changing the duration while the button is pressed
		// re-pauses the harness with the new length.
		_pause_duration.addSelectionListener(getPauseHandler());

		_stop_button.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent e)
			{
				StopAction.doStop();
			}
		});

		// The dispose listener below removes this same cached instance.
		LoadtestController.getInstance().addListener(getProcessListener());

		_control_bar.addDisposeListener(new DisposeListener()
		{
			public void widgetDisposed(DisposeEvent event)
			{
				// Both cached listeners are unregistered. The step listener is removed only if a
				// stepped harness is still active, since it is only ever added to one.
				LoadtestController.getInstance().removeListener(getProcessListener());

				if (LoadtestController.getInstance().getActiveTestPlan() instanceof SteppedLiveTestPlanHarness)
				{
					SteppedLiveTestPlanHarness harness = (SteppedLiveTestPlanHarness)LoadtestController.getInstance().getActiveTestPlan();
					harness.removeListener(getLiveTestPlanListener());
				}
			}
		});

		return _control_bar;
	}

	private SelectionListener getPauseHandler()
	{
		return new SelectionListener()
		{
			public void widgetSelected(SelectionEvent e)
			{
				handlePause();
			}

			// Default selection, such as pressing Enter in the duration widget, is handled the
			// same as a click.
			public void widgetDefaultSelected(SelectionEvent e)
			{
				handlePause();
			}
		};
	}

	private void handlePause()
	{
		// Nothing happens when no stepped harness is active.
		if (!(LoadtestController.getInstance().getActiveTestPlan() instanceof SteppedLiveTestPlanHarness)) { return; }

		SteppedLiveTestPlanHarness harness = (SteppedLiveTestPlanHarness)LoadtestController.getInstance().getActiveTestPlan();

		// The toggle's state decides the action. When pressed, it pauses for the widget's duration
		// in milliseconds and stores that duration as the next default; when released, it sends 0
		// to resume.
		if (_pause_button.getSelection())
		{
			harness.setPaused(_pause_duration.getSelection().toMilliSeconds());
			SystemProperties.getInstance().setPauseDuration(_pause_duration.getSelection());
		}
		else
		{
			harness.setPaused(0);
		}
	}

	public iProcessListener getProcessListener()
	{
		// The listener is created lazily and cached so that adding and removing always refer to
		// the same object; a new instance would not match on removal.
		if (_process_listener == null)
		{
			_process_listener = new iProcessListener()
			{
				public void update(final ProcessEvent event)
				{
					if (LoadtestController.getInstance().getActiveTestPlan() instanceof SteppedLiveTestPlanHarness)
					{
						SteppedLiveTestPlanHarness harness = (SteppedLiveTestPlanHarness)LoadtestController.getInstance().getActiveTestPlan();
						// The step listener is attached on each controller event so it reaches
						// whichever harness is active at that moment.
						harness.addListener(getLiveTestPlanListener());
					}

					// The event may come from a non-UI thread, so widget work is posted to the
					// display. The null check covers events that arrive before createControl has
					// run.
					if (_pause_button != null && !_pause_button.isDisposed())
					{
						_pause_button.getDisplay().asyncExec(new Runnable()
						{
							public void run()
							{
								// The bar is visible only for process event type 1; every other
								// type hides it.
								_control_bar.setVisible(event.getType() == 1);

								if (LoadtestController.getInstance().getActiveTestPlan() instanceof SteppedLiveTestPlanHarness)
								{
									SteppedLiveTestPlanHarness harness = (SteppedLiveTestPlanHarness)LoadtestController.getInstance().getActiveTestPlan();

									_pause_button.setEnabled(true);
									_stop_button.setEnabled(true);

									long pause = harness.getPaused();

									// A positive pause from the harness presses the toggle and
									// shows that length. Zero or less releases the toggle and
									// keeps the widget's current duration.
									_pause_button.setSelection(pause > 0);

									if (pause > 0) _pause_duration.setSelection(Duration.millisecondsToDuration(pause));
								}
								else
								{
									_pause_button.setEnabled(false);
									_stop_button.setEnabled(false);
									_pause_duration.setInflightDuration(null);
								}
							}
						});
					}
				}
			};
		}

		return _process_listener;
	}

	private ILiveTestPlanListener getLiveTestPlanListener()
	{
		if (_test_plan_listener == null)
		{
			_test_plan_listener = new ILiveTestPlanListener()
			{
				public void testPlanStepProgress(final EventType type, final IHumanReadableTestPlanStep step)
				{
					// Only step-in-progress events matter here; upcoming-step events are ignored.
					if (type != EventType.STEP_IN_PROGRESS) { return; }

					if (!_pause_duration.isDisposed())
					{
						_pause_duration.getDisplay().asyncExec(new Runnable()
						{
							public void run()
							{
								if (!step.isPaused())
								{
									_pause_duration.setInflightDuration(null);
								}
								else
								{
									// The in-flight duration is the controller's elapsed time
									// minus the step's start. For example, a step begun at 90000
									// with 150000 elapsed shows one minute paused. Steps that are
									// not paused clear the display.
									long current_time = LoadtestController.getInstance().getElapsedTime();
									long step_began = step.getStartTimeMillis();
									_pause_duration.setInflightDuration(Duration.millisecondsToDuration((current_time - step_began)));
								}
							}
						});
					}
				}
			};
		}

		return _test_plan_listener;
	}

	private Composite _control_bar;
	private DurationWidget _pause_duration;
	private Button _pause_button;
	private Button _stop_button;

	private iProcessListener _process_listener;
	private ILiveTestPlanListener _test_plan_listener;

	private final boolean _show_inflight_pause_durations;
}
