/*
 * RichStepDisplay builds and refreshes the SWT controls that show one browser step in a step list.
 * The controls are a bordered area with an editable description, a screenshot, a stack of cached
 * compact step editors, and a lower stack that shows either the goal and duration line or an error
 * message with two links. buildControl must run before setStep, setError, showHighlight or
 * setFocus, because those methods use the widgets it creates. setStep pushes the step into every
 * part, picks or creates an editor, and retargets the selection provider. Edits from the
 * description, the editor and a click on the goal label all go through ModifyStepsOperation on
 * asBrowserSelection(), and the goal label is then refreshed from _step.
 */
package com.dalvinia.plugin.wpicore.editors.browsertestcase;

import com.webperfcenter.util.DateUtil;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.datamodel.goals.DurationGoal;
import com.dalvinia.datamodel.goals.NoPageDurationGoal;
import com.dalvinia.plugin.wpicore.ColorCache;
import com.dalvinia.plugin.wpicore.editors.abstracted.Editor;
import com.dalvinia.plugin.wpicore.editors.abstracted.EditorFactories;
import com.dalvinia.plugin.wpicore.editors.abstracted.EditorFactory;
import com.dalvinia.plugin.wpicore.editors.abstracted.extras.PlainTextEditorFactory;
import com.dalvinia.plugin.wpicore.editors.browsertestcase.actions.EditStepAction;
import com.dalvinia.plugin.wpicore.editors.browsertestcase.actions.ModifyStepsOperation;
import com.dalvinia.plugin.wpicore.editors.browsertestcase.actions.ShowStepErrorHtmlAction;
import com.dalvinia.plugin.wpicore.editors.browsertestcase.actions.ShowStepErrorScreenshotAction;
import com.dalvinia.plugin.wpicore.editors.browsertestcase.steps.CompactStepEditor;
import com.dalvinia.plugin.wpicore.selections.RetargetableSelectionProvider;
import com.dalvinia.realbrowsers.model.exceptions.BrowserStepError;
import com.dalvinia.realbrowsers.model.steps.ScreenShot;
import com.dalvinia.realbrowsers.model.steps.Step;
import com.dalvinia.realbrowsers.model.steps.Steps;
import com.dalvinia.realbrowsers.model.testcase.replay.BrowserStepFacade;
import com.dalvinia.swt.WPImageCache;
import com.dalvinia.swt.async.AsyncUpdater;
import com.dalvinia.swt.diagnostics.CompositeHelper;
import com.dalvinia.util.modification_listeners.ChangeListener;
import com.dalvinia.util.modification_listeners.Modification;
import com.dalvinia.util.modification_listeners.Modifications;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;

/**
 * Draw a step to be shown in the script step queue
 */
public class RichStepDisplay extends StepDisplay
{
	/**
	 * Initialize a step output
	 * 
	 * @param context
	 *          Context object with canned color and other data.
	 */
	public RichStepDisplay(StepDisplayContext context)
	{
		// The superclass keeps the context, which is later read through _context for highlight
		// colors and when creating step editors.
		super(context);
	}

	/**
	 * Build the controls that show the step.
	 */
	@Override
	public void buildControl()
	{
		// The outer layout has no margins or spacing, so the 3-pixel margin of _border_area is the
		// only gap, and that area's background shows as the frame that showHighlight colors.
		GridLayout main_layout = new GridLayout(1, false);
		main_layout.horizontalSpacing = 0;
		main_layout.verticalSpacing = 0;
		main_layout.marginHeight = 0;
		main_layout.marginWidth = 0;

		getComposite().setLayout(main_layout);
		_border_area = new Composite(getComposite(), SWT.NONE);

		GridLayout border_area_layout = new GridLayout(1, false);

		border_area_layout.marginHeight = 3;
		border_area_layout.marginWidth = 3;

		_border_area.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		_border_area.setLayout(border_area_layout);

		// In this two-column grid, the description fills column 1 of row 1 and the screenshot
		// fills column 2 across three rows. The editor area and the lower area therefore drop into
		// column 1 of rows 2 and 3.
		Composite main_area = new Composite(_border_area, SWT.NONE);
		GridLayout main_area_layout = new GridLayout(2, false);
		main_area_layout.marginHeight = 0;
		main_area_layout.marginWidth = 0;
		main_area_layout.verticalSpacing = 0;
		
		main_area.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		main_area.setLayout(main_area_layout);

		// Each description change is applied at once through ModifyStepsOperation to the current
		// browser selection, not just to _step.
		_description =DESCRIPTION_EDITOR.createControl(main_area, new ChangeListener<Modification<String>>()
		{
			@Override
			public void changed(Modification<String> target)
			{
				ModifyStepsOperation.doNow(ModifyStepsOperation.modifyCustomDescription(asBrowserSelection(), target));
			}
		});
		
		GridData description_data = new GridData(SWT.FILL, SWT.FILL, true,false,1,1);
		_description.getControl().setLayoutData(description_data);

		// The vertical span of 3 lets the screenshot sit beside the description, the editor and
		// the lower area together.
		_screenshot=new ScreenshotDisplay(main_area);
		_screenshot.setLayoutData(ScreenshotDisplay.setSizeHints(
				GridDataFactory.fillDefaults().align(SWT.FILL, SWT.BEGINNING).span(1,3).create()
		));
		
		// A StackLayout shows one cached editor at a time; setStepEditor switches between editors
		// by changing topControl.
		_editor_area=new Composite(main_area,SWT.NONE);
		_editor_area.setLayoutData(GridDataFactory.fillDefaults().grab(true,false).align(SWT.FILL,SWT.FILL).create());
		_editor_layout=new StackLayout();
		_editor_area.setLayout(_editor_layout);
		

		Control lower_area = createLowerArea(main_area);

		GridData data2 = new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1);
		data2.horizontalIndent = 5;

		lower_area.setLayoutData(data2);
	}

	/**
	 * Builds a stack with two pages, _default_area for the goal line and _message_area for errors;
	 * setError and clearError switch between them by setting topControl. The stack is returned so
	 * the caller can give it layout data.
	 */
	private Control createLowerArea(final Composite parent)
	{
		_lower_area = new Composite(parent, SWT.NONE);
		_lower_area_layout = new StackLayout();

		_lower_area_layout.marginHeight = 0;
		_lower_area_layout.marginWidth = 0;

		_lower_area.setLayout(_lower_area_layout);

		_default_area = new Composite(_lower_area, SWT.NONE);
		_default_area.setLayout(new GridLayout(2, false));

		// The label is right-aligned with a 120-pixel width hint; clicking it toggles metrics
		// through commitChangesToMetrics.
		_goal_label = new Label(_default_area, SWT.RIGHT);
		_goal_label.setForeground(ColorCache.MED_GREY_BG);

		GridData goal_label_data = new GridData(GridData.END, GridData.CENTER, true, false);
		goal_label_data.widthHint = 120;

		_goal_label.setLayoutData(goal_label_data);
		_goal_label.setCursor(new Cursor(parent.getDisplay(),SWT.CURSOR_HAND));

		_goal_label.addMouseListener(new MouseListener()
		{
			public void mouseDoubleClick(MouseEvent e)
			{
			}

			public void mouseDown(MouseEvent e)
			{
			}

			public void mouseUp(MouseEvent e)
			{
				// The toggle runs on mouse up only; down and double-click are ignored.
				commitChangesToMetrics();
			}
		});

		// The icon starts hidden; updateGoalLabel and showHighlight set its visibility later.
		_goal_failure_icon = new Label(_default_area, SWT.NONE);
		_goal_failure_icon.setLayoutData(new GridData(GridData.END, GridData.CENTER, false, false));
		_goal_failure_icon.setImage(WPImageCache.getInstance().getImage("goalfail.gif"));
		_goal_failure_icon.setToolTipText("The last measurement of this step did not satisfy the performance goal");
		_goal_failure_icon.setVisible(false);
		_goal_failure_icon.setCursor(new Cursor(parent.getDisplay(),SWT.CURSOR_HAND));
		_goal_failure_icon.addMouseListener(new MouseListener()
		{
			public void mouseDoubleClick(MouseEvent e)
			{
			}

			public void mouseDown(MouseEvent e)
			{
			}

			public void mouseUp(MouseEvent e)
			{
				// A click opens the step edit action on the current selection, passing 2.
				EditStepAction.run(asBrowserSelection(), 2);
			}
		});

		// The goal page starts on top, so no error shows until setError is given a non-null error.
		_lower_area_layout.topControl = _default_area;

		// Three columns: the message label takes the spare width, then the HTML log link, then the
		// screenshot link indented by 10 pixels.
		_message_area = new Composite(_lower_area, SWT.NONE);
		
		/// Create the area to display step errors
		GridLayout message_area_layout = new GridLayout(3, false);
		message_area_layout.horizontalSpacing = 0;
		message_area_layout.verticalSpacing = 0;
		message_area_layout.marginWidth = 0;
		message_area_layout.marginHeight = 0;
		_message_area.setLayout(message_area_layout);
		_message_area.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false));
		
		_message = new Label(_message_area, SWT.NONE);
		// Placeholder text; setError replaces it with the error description.
		_message.setText("message here");
		_message.setForeground(ColorCache.RECORDING_LIGHT_RED);
		_message.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false));
		
		Link html_log_link = new Link(_message_area, SWT.SINGLE);
		html_log_link.setText(TextFactory.getText("RichStepDisplay.html_logs_link"));
		html_log_link.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, false, false));
		html_log_link.addSelectionListener(new SelectionListener()
		{
			public void widgetDefaultSelected(SelectionEvent e){}
			public void widgetSelected(SelectionEvent e)
			{
				// Both links pass this display to their action.
				new ShowStepErrorHtmlAction(RichStepDisplay.this).run();
			}			
		});
		Link screenshot_link = new Link(_message_area, SWT.SINGLE);
		screenshot_link.setText(TextFactory.getText("RichStepDisplay.screenshot_link"));
		GridData screenshot_link_data = new GridData(SWT.FILL, GridData.CENTER, false, false);
		screenshot_link_data.horizontalIndent = 10;
		screenshot_link.setLayoutData(screenshot_link_data);
		screenshot_link.addSelectionListener(new SelectionListener()
		{
			public void widgetDefaultSelected(SelectionEvent e){}
			public void widgetSelected(SelectionEvent e)
			{
				new ShowStepErrorScreenshotAction(RichStepDisplay.this).run();
			}
		});
		/// End create error message area
		
		return _lower_area;
	}



	/**
	 * Chooses the label, tooltip and icon state from the step. With no step, the label is blank
	 * and the icon hidden. With metrics off, the label prompts to measure. With metrics on, a
	 * missing duration shows "not measured", and a measured step shows its duration. For example,
	 * a measured step with a goal that Steps.isGoalSatisfied rejects gets the duration text, the
	 * exceeded tooltip with the goal's maximum, and the only visible icon of all branches.
	 */
	private void updateGoalLabel()
	{
		if (_step == null)
		{
			AsyncUpdater.getInstance().updateLabel(_goal_label, "");
			AsyncUpdater.getInstance().updateVisibility(_goal_failure_icon, false);
		}
		else if (_step.toStep().isMetricsEnabled())
		{
			// A null duration means the step has no measurement yet.
			Long duration = _step.toStep().getDuration();
			DurationGoal goal = Steps.getGoal(_step);

			// With no goal, the failure icon stays hidden whether or not a duration exists.
			if (goal == null)
			{
				if (duration == null)
				{
					AsyncUpdater.getInstance().updateLabel(_goal_label, TextFactory.getText("RichStepDisplay.not_measured"));
					AsyncUpdater.getInstance().updateTooltip(_goal_label, TextFactory.getText("RichStepDisplay.not_measured.tip"));
				}
				else
				{
					AsyncUpdater.getInstance().updateLabel(_goal_label, TextFactory.getText("RichStepDisplay.duration", DateUtil.toSimpleSecondsString(_step.toStep().getDuration())));
					AsyncUpdater.getInstance().updateTooltip(_goal_label, TextFactory.getText("RichStepDisplay.duration.tip"));
				}

				AsyncUpdater.getInstance().updateVisibility(_goal_failure_icon, false);
			}
			else
			{
				if (duration == null)
				{
					AsyncUpdater.getInstance().updateLabel(_goal_label, TextFactory.getText("RichStepDisplay.not_measured"));
					// The tooltip says clicking disables measurements, which matches
					// commitChangesToMetrics when metrics are already on.
					AsyncUpdater.getInstance().updateTooltip(_goal_label, "This step will be measured and evaluated against the performance goal ("+DateUtil.toSimpleSecondsString(goal.getMaxDuration())+")\n" +
																														" during the next replay or load test (click to disable measurements)");
					AsyncUpdater.getInstance().updateVisibility(_goal_failure_icon, false);
				}
				else
				{
					if (Steps.isGoalSatisfied(_step))
					{
						AsyncUpdater.getInstance().updateLabel(_goal_label, TextFactory.getText("RichStepDisplay.duration", DateUtil.toSimpleSecondsString(_step.toStep().getDuration())));
						AsyncUpdater.getInstance().updateTooltip(_goal_label, TextFactory.getText("RichStepDisplay.duration.satisfied.tip", DateUtil.toSimpleSecondsString(goal.getMaxDuration())));

						AsyncUpdater.getInstance().updateVisibility(_goal_failure_icon, false);
					}
					else
					{
						AsyncUpdater.getInstance().updateLabel(_goal_label, TextFactory.getText("RichStepDisplay.duration", DateUtil.toSimpleSecondsString(_step.toStep().getDuration())));
						AsyncUpdater.getInstance().updateTooltip(_goal_label, TextFactory.getText("RichStepDisplay.duration.exceeded.tip", DateUtil.toSimpleSecondsString(goal.getMaxDuration())));

						AsyncUpdater.getInstance().updateVisibility(_goal_failure_icon, true);
					}
				}
			}
		}
		else
		{
			// User could click to enable metrics on this step.
			AsyncUpdater.getInstance().updateLabel(_goal_label, TextFactory.getText("RichStepDisplay.measure_prompt"));
			AsyncUpdater.getInstance().updateTooltip(_goal_label,TextFactory.getText("RichStepDisplay.measure_prompt.tip"));
			AsyncUpdater.getInstance().updateVisibility(_goal_failure_icon, false);
		}
	}

	@Override
	protected void deselected()
	{
	}

	/**
	 * The direction comes from this display's own step, and that same direction is then applied to
	 * every selected step. Each modification returns null for a step already in the target state.
	 * Turning metrics off also clears the duration goal. After the operation the label is rebuilt
	 * from _step, and forceHover runs only in the off case.
	 */
	private void commitChangesToMetrics()
	{
		boolean made_label_invisible = false;
		if (_step.toStep().isMetricsEnabled())
		{
			ModifyStepsOperation.doNow(ModifyStepsOperation.modifySteps(TextFactory.getText("RichStepDisplay.metrics_off"), asBrowserSelection(), new Modification<Step>()
			{
				public Step modify(Step step)
				{
					// In a mixed selection where this step has metrics on and another selected
					// step has them off, the second step returns null here.
					if (!step.isMetricsEnabled()) return null;

					step.setDurationGoal(null);
					step.setMetricsEnabled(false);
					step.touch();
					return step;
				}

			}));

			made_label_invisible = true;
		}
		else
		{
			ModifyStepsOperation.doNow(ModifyStepsOperation.modifySteps(TextFactory.getText("RichStepDisplay.metrics_on"), asBrowserSelection(), new Modification<Step>()
			{
				public Step modify(Step step)
				{
					if (step.isMetricsEnabled()) return null;

					step.setMetricsEnabled(true);

					// Clear the previous duration of steps with a no-page goal.
					if (step.getDurationGoal() != null && step.getDurationGoal() instanceof NoPageDurationGoal)
						step.setDuration(null);

					step.touch();
					return step;
				}
			}));
		}
		
		updateGoalLabel();
		if (made_label_invisible)
			forceHover();
	}


	@Override
	public void setError(com.webperfcenter.util.Error error)
	{
		// The superclass records the error before this display changes its widgets.
		super.setError(error);
		if (error == null)
			clearError();
		else
		{
			// The message page is raised and the stack laid out before the text is set, so the
			// error replaces the goal line.
			_lower_area_layout.topControl = _message_area;
			AsyncUpdater.getInstance().layout(_lower_area);
			AsyncUpdater.getInstance().updateLabel(_message, error.getDescription());
			AsyncUpdater.getInstance().updateTooltip(_message, error.getDescription());
			//look for screenshot
			if ((Object)error instanceof BrowserStepError)
			{
				byte[] screenshot_bytes=((BrowserStepError)(Object)error).getScreenshot();
				// When the error carries no screenshot bytes, the screenshot already shown stays
				// in place.
				if (screenshot_bytes!=null)
					_screenshot.setScreenshot(new ScreenShot(screenshot_bytes));
			}
		}
	}
	
	private void clearError()
	{
		// Only the tooltip of _message is cleared; its text stays, but the message page is no
		// longer on top.
		_lower_area_layout.topControl = _default_area;
		AsyncUpdater.getInstance().layout(_lower_area);
		AsyncUpdater.getInstance().updateTooltip(_message, "");
	}

	/**
	 * Update the border color and the goal failure icon.
	 */
	@Override
	public void showHighlight(boolean hover, boolean replaying, boolean selected, boolean error)
	{
		// Only the error flag picks the frame color here; the hover, replaying and selected flags
		// are not read.
		if (error)
			AsyncUpdater.getInstance().updateBackground(_border_area, _context.getReplayErrorColor());
		else
			AsyncUpdater.getInstance().updateBackground(_border_area, _context.getNoHighlightColor());

		// The icon's visibility follows Steps.isGoalSatisfied for the current step each time
		// highlighting is refreshed.
		AsyncUpdater.getInstance().updateVisibility(_goal_failure_icon, !Steps.isGoalSatisfied(_step));

	}

	@Override
	public void setStep(BrowserStepFacade step)
	{
		super.setStep(step);

		// Only touch the widget when its visibility actually changes.
		final boolean should_be_visible = step != null;
		// setVisible is called only when the wanted visibility differs from the current one.
		if (_border_area.getVisible() != should_be_visible)
			_border_area.setVisible(should_be_visible);
			

		// With no step, the description and goal label are reset and the selection is emptied. The
		// method returns before the editor and the screenshot, which keep their last contents.
		if (step == null)
		{
			if (_description != null)
				_description.setValue("");

			updateGoalLabel();
			_selection_provider.setSelection(new StructuredSelection());
			return;
		}

		if (_description != null)
			_description.setValue(step.toStep().getCustomDescription());

		setStepEditor(step.toStep());
		
		updateGoalLabel();
		
		_screenshot.setScreenshot(_step.getLastScreenshot());

		// The selection provider is retargeted so its listeners see the newly shown step.
		_selection_provider.setSelection(asBrowserSelection());
	}

	/**
	 * Reuses the first cached editor whose canEdit accepts the step. Otherwise it asks
	 * CompactStepEditor.createEditor for a new one and caches it, wiring hover, click and change
	 * handling once per editor. The cache grows by one editor per step kind that no existing
	 * editor accepts. If no editor can be created, topControl is unchanged and the previous editor
	 * stays on top.
	 */
	private void setStepEditor(Step step)
	{
		CompactStepEditor applicable_editor = null;
		for (CompactStepEditor e : _step_editors)
		{
			if (e.canEdit(step))
			{
				applicable_editor = e;
				break;
			}

		}
		if (applicable_editor == null)
		{
			applicable_editor = CompactStepEditor.createEditor(_editor_area, step, _context);
			if (applicable_editor != null)
			{
				_step_editors.add(applicable_editor);
				subscribeHoverController(applicable_editor.getControl());
				subscribeClickController(applicable_editor.getControl());
				applicable_editor.addChangeListener(new ChangeListener<Modification<Step>>()
				{
					public void changed(Modification<Step> modification)
					{
						// The editor's modification is applied to the whole selection, then touch
						// is called on every selected step.
						ModifyStepsOperation.doNow(ModifyStepsOperation.modifySteps(TextFactory.getText("RichStepDisplay.edit_step"),asBrowserSelection(),modification));
						for(Step s:asBrowserSelection().getSteps())
							s.touch();
					}

				});
			}
		}
		
		if (applicable_editor!=null)
		{
			applicable_editor.setValue(step);
			// Raising the editor and making it expand horizontally must come before the editor
			// area is laid out again.
			_editor_layout.topControl=applicable_editor.getControl();
			CompositeHelper.makeHorizontalExpandy(applicable_editor.getControl());
		}
		AsyncUpdater.getInstance().layout(_editor_area);
	}

	@Override
	public boolean setFocus()
	{
		// Before any editor has been shown there is nothing to focus, so false is returned.
		if (_editor_layout.topControl == null)
			return false;
		return _editor_layout.topControl.setFocus();
	}

	/**
	 * The description editor; setStep tests it for null before setting its value.
	 */
	private Editor<String> _description;

	private Label _goal_label;
	private Label _goal_failure_icon;

	private Composite _border_area;

	private Composite _lower_area;
	private Composite _default_area;
	/**
	 * Stack that switches between _default_area and _message_area.
	 */
	private StackLayout _lower_area_layout;

	// The following fields make up the message area
	private Composite _message_area;
	private Label _message;
	
	/**
	 * Final and created with the display, so every setStep can retarget the same provider.
	 */
	private final RetargetableSelectionProvider<ISelectionProvider> _selection_provider = new RetargetableSelectionProvider<ISelectionProvider>();

	/**
	 * Editors created so far, searched in creation order by setStepEditor.
	 */
	private List<CompactStepEditor> _step_editors = new ArrayList<CompactStepEditor>();

	private Composite _editor_area;
	private StackLayout _editor_layout;
	private ScreenshotDisplay _screenshot;
	/**
	 * A public static factory, so one factory serves all instances. The plain text editor is
	 * wrapped by guardValues with Modifications.TRIM given for both of its arguments.
	 */
	public static EditorFactory<String> DESCRIPTION_EDITOR = EditorFactories.guardValues(
			PlainTextEditorFactory.createPlainTextEditor(TextFactory.getText("Description...")),
			Modifications.TRIM,
			Modifications.TRIM);
	
}
