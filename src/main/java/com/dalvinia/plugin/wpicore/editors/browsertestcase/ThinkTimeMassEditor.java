/*
 * Edits the total duration of a collection of steps as a single number. setValue shows the sum of
 * the fixed step durations and the think-action durations. A change in the duration widget, or a
 * press of the button, is turned into a Modification and handed to the caller's listener rather
 * than applied here. Each Modification measures the collection it receives at modify time and then
 * changes only think times through modifyThinkTimes. It either scales them so the total matches
 * the entered value or gives every think step an equal share of the current think total.
 */
package com.dalvinia.plugin.wpicore.editors.browsertestcase;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.plugin.wpicore.editors.abstracted.Editor;
import com.dalvinia.plugin.wpicore.editors.abstracted.EditorFactory;
import com.dalvinia.plugin.wpicore.editors.abstracted.extras.IModifiableCollection;
import com.dalvinia.plugin.wpicore.widgets.duration.MultiUnitDurationEditor;
import com.dalvinia.realbrowsers.model.actions.ThinkAction;
import com.dalvinia.realbrowsers.model.steps.SingleActionStep;
import com.dalvinia.realbrowsers.model.steps.Step;
import com.dalvinia.util.Duration;
import com.dalvinia.util.modification_listeners.ChangeListener;
import com.dalvinia.util.modification_listeners.Modification;

import java.util.Map;

import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class ThinkTimeMassEditor implements Editor<IModifiableCollection<Step>>
{

	/////////////////////////// CONSTRUCTOR
	
	/** provides an editor for the total duration of a collection of steps, applied by scaling its think times. */
	public ThinkTimeMassEditor(Composite parent, ChangeListener<Modification<IModifiableCollection<Step>>> listener)
	{
		_control = new Composite(parent, SWT.NONE);
		_control.setLayout(GridLayoutFactory.swtDefaults().numColumns(2).margins(0, 0).create());
		// The widget's listener closes over the caller's listener, so each newly entered duration
		// is forwarded as a rescaling Modification.
		_testcase_duration = new MultiUnitDurationEditor(durationWidgetSelectionListener(listener));
		_testcase_duration.createControl(_control);
		_testcase_duration.getControl().setLayoutData(new GridData(GridData.BEGINNING, GridData.CENTER, false, false));
		Button button = new Button(_control, SWT.PUSH);
		button.setText(TextFactory.getText("Distribute_Evenly"));
		button.addSelectionListener(equalizeButtonSelectionListener(listener));
		button.setLayoutData(new GridData(GridData.CENTER, GridData.CENTER, false, false));
	}
	
	///////////////////////////// EDITOR BEHAVIOR
	
	/** sets up the duration widget value */
	public void setValue(IModifiableCollection<Step> t)
	{
		// Example: steps lasting 3000 ms plus think steps of 500 ms and 1500 ms are shown as 5000
		// ms.
		_testcase_duration.setValue(Duration.millisecondsToDuration(getTotalDuration(t)));
	}
	
	/** delegates to the duration entry. */
	public void hint(Map<String, Object> hints) { _testcase_duration.hint(hints); }
	
	///////////////////////////// CONTROL / SWT STUFF
		
	public Control getControl() { return _control; }
	private Composite _control;
	
	private MultiUnitDurationEditor _testcase_duration;
	
	/////////////////////////////////////////////////////////////////////
	// STATIC METHODS                                                  //
	/////////////////////////////////////////////////////////////////////
	
	private static ChangeListener<Duration> durationWidgetSelectionListener(final ChangeListener<Modification<IModifiableCollection<Step>>> listener)
	{
		return new ChangeListener<Duration>()
		{
			public void changed(Duration new_value) { listener.changed(setTotalDuration(new_value.toMilliSeconds())); }
		};
	}
	
	private static SelectionListener equalizeButtonSelectionListener(final ChangeListener<Modification<IModifiableCollection<Step>>> listener)
	{
		return new SelectionListener()
		{
			public void widgetDefaultSelected(SelectionEvent event) { }
			public void widgetSelected(SelectionEvent event) { listener.changed(equalizeThinkTimes()); }
		};
	}
	
	private static long getTotalDuration(IModifiableCollection<Step> t)
	{
		return getFixedDuration(t) + getThinkTimeDuration(t);
	}
	
	/**
	 * Think steps are skipped here because their time is counted from the action in
	 * getThinkTimeDuration; steps whose duration is null add nothing.
	 */
	private static long getFixedDuration(IModifiableCollection<Step> t)
	{
		long total_duration = 0L;
		for (Step obj : t.get())
		{
			if ((obj instanceof SingleActionStep) && ((SingleActionStep) obj).getAction() instanceof ThinkAction)
				continue; // ignore these actions
			
			if (obj.getDuration() != null)
				total_duration += obj.getDuration();
		}
		return total_duration;
	}
	
	private static long getThinkTimeDuration(IModifiableCollection<Step> t)
	{
		long total_think = 0L;
		for (Step obj : t.get())
		{
			// consider only think steps
			if (!(obj instanceof SingleActionStep)) { continue; }
			SingleActionStep step = (SingleActionStep) obj;
			if (!(step.getAction() instanceof ThinkAction)) { continue; }
			// Reads the think action's duration, not the step's own getDuration.
			total_think += ((ThinkAction) step.getAction()).getDuration().toMilliSeconds();
		}
		return total_think;
	}
	
	private static long numberOfThinkTimeSteps(IModifiableCollection<Step> t)
	{
		long result = 0;
		for (Step obj : t.get())
		{
			if (obj instanceof SingleActionStep)
				if (((SingleActionStep) obj).getAction() instanceof ThinkAction)
					result += 1;
		}
		return result;
	}
	
	private static Modification<IModifiableCollection<Step>> setTotalDuration(final long millis)
	{
		return new Modification<IModifiableCollection<Step>>()
		{
			public IModifiableCollection<Step> modify(IModifiableCollection<Step> t)
			{
				// Only think time is scaled, so its target is the entered total minus the fixed
				// part. Example: a total of 7000 ms with 3000 ms fixed and 2000 ms of think time
				// gives 4000/2000, which turns think steps of 500 and 1500 into 1000 and 3000.
				long numerator = millis - getFixedDuration(t);
				long denominator = getThinkTimeDuration(t);
				// When the entered total does not exceed the fixed time, or there is no think time
				// to scale, the collection is returned unchanged.
				if ((numerator > 0) && (denominator > 0))
				{
					t.modify(modifyThinkTimes(new Modification<Long>()
							 {
									public Long modify(Long e)
									{
										// Multiplying before dividing keeps the integer ratio from
										// being truncated before it is applied.
										return e * numerator / denominator;
									}
							 }));
				}
				return t;
			};
		};
	}

	private static Modification<IModifiableCollection<Step>> equalizeThinkTimes()
	{
		return new Modification<IModifiableCollection<Step>>()
				{
					public IModifiableCollection<Step> modify(IModifiableCollection<Step> t)
					{
						// With no think steps nothing changes. Otherwise each think step gets the
						// current think total divided by their count, truncated, so 1001 ms over
						// two steps becomes 500 ms each.
						long think_steps = numberOfThinkTimeSteps(t);
						if (think_steps > 0)
						{
							final long duration = getThinkTimeDuration(t) / think_steps;
							t.modify(modifyThinkTimes(new Modification<Long>()
									 {
											public Long modify(Long e) { return duration; }
									 }));
						}
						return t;
					};
				};
	}
	
	public static Modification<Step> modifyThinkTimes(final Modification<Long> modification)
	{
		return new Modification<Step>()
		{
			public Step modify(Step s)
			{
				if (s instanceof SingleActionStep)
				{
					SingleActionStep step = (SingleActionStep) s;
					if (step.getAction() instanceof ThinkAction)
					{
						ThinkAction action = (ThinkAction) step.getAction();
						// The long-to-long modification receives the current think time in
						// milliseconds, and its result becomes the new duration; steps that are
						// not think steps pass through untouched.
						action.setDuration(
							Duration.millisecondsToDuration(
								modification.modify(action.getDuration().toMilliSeconds())));
						step.touch();
					}
				}
				return s;
			}
		};
	}
	
	public static final EditorFactory<IModifiableCollection<Step>> FACTORY = new EditorFactory<IModifiableCollection<Step>>()
	{
		public Editor<IModifiableCollection<Step>> createControl(Composite parent,
				ChangeListener<Modification<IModifiableCollection<Step>>> listener)
		{
			// Each call builds a new editor with its own composite under the given parent.
			return new ThinkTimeMassEditor(parent, listener);
		}
	};
}
