/*
 * Builds the compact editor for select-option steps as a translatable template fed by the
 * action-type chooser and two parameter editors. The first is the option, a data-source editor and
 * an interpretation chooser side by side; the second is the element locator. Each parameter editor
 * is bound to one property of the step through SubEditorFactory. Every change is routed through
 * getChangeListener into notifyChanged, so added listeners hear it. The interpretation chooser is
 * a wrench button that opens a popup table of the Interpretation enum values.
 */
package com.dalvinia.plugin.wpicore.editors.browsertestcase.steps;

import com.dalvinia.plugin.wpicore.editors.abstracted.Editor;
import com.dalvinia.plugin.wpicore.editors.abstracted.EditorFactories;
import com.dalvinia.plugin.wpicore.editors.abstracted.EditorFactory;
import com.dalvinia.plugin.wpicore.editors.abstracted.extras.PopupEditor;
import com.dalvinia.plugin.wpicore.editors.abstracted.extras.SubEditorFactory;
import com.dalvinia.plugin.wpicore.editors.abstracted.extras.TranslatableEditorFactory;
import com.dalvinia.plugin.wpicore.editors.abstracted.extras.multiplexing.ChoiceTable;
import com.dalvinia.plugin.wpicore.editors.abstracted.extras.multiplexing.Choices;
import com.dalvinia.realbrowsers.model.actions.ElementAction;
import com.dalvinia.realbrowsers.model.actions.SelectOptionAction;
import com.dalvinia.realbrowsers.model.actions.SelectOptionAction.Interpretation;
import com.dalvinia.realbrowsers.model.actions.StepDescriptor;
import com.dalvinia.realbrowsers.model.locators.ElementLocator;
import com.dalvinia.realbrowsers.model.steps.Step;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcase;
import com.dalvinia.repository.Repository;
import com.dalvinia.swt.WPImageCache;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.RealBrowser;
import com.dalvinia.util.modification_listeners.ChangeListener;
import com.dalvinia.util.modification_listeners.Modification;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class CompactSelectOptionEditor extends CompactStepEditor
{
	public CompactSelectOptionEditor(Composite parent, Repository repo, SteppedTestcase testcase)
	{
		super(repo, testcase);
		List<EditorFactory<Step>> params;
		// The list is handed to TranslatableEditorFactory in this order, with the option editor
		// first and the locator editor second.
		params = new ArrayList<EditorFactory<Step>>();
		params.add(getOptionEditor());
		params.add(new SubEditorFactory<Step, ElementLocator>(ElementAction.LOCATOR, super.getLocatorEditorFactory()));
		TranslatableEditorFactory<Step> factory = new TranslatableEditorFactory<Step>(StepDescriptor.SELECT_OPTION.getTranslatableTemplate(), super.createActionTypeEditor(StepDescriptor.SELECT_OPTION), params);
		// The control reports changes to the adapter from getChangeListener, which calls
		// notifyChanged, so listeners are informed and the layout is refreshed.
		Editor<Step> editor = factory.createControl(parent, super.getChangeListener());
		setEditor(editor);
	}

	@Override
	public boolean canEdit(Step step)
	{
		return step.getAction() instanceof SelectOptionAction;
	}

	/**
	 * The shared static factory holds no fields, and each createControl call builds its own button
	 * and popup. Any number of step editors can therefore use it at once.
	 */
	private static EditorFactory<Interpretation> INTERPRETATION_EDITOR = new EditorFactory<Interpretation>()
	{
		@Override
		public Editor<Interpretation> createControl(Composite parent, ChangeListener<Modification<Interpretation>> listener)
		{
			Button b = new Button(parent, SWT.NONE);
			b.setImage(WPImageCache.getInstance().getImage("wrench.gif"));
			// The popup offers every Interpretation constant through Choices.fromEnum and is given
			// the caller's listener, so a choice is reported without going through the button.
			final PopupEditor<Interpretation> popup = new PopupEditor<Interpretation>(b, ChoiceTable.createFactory(null, Choices.fromEnum(Interpretation.class)), listener);
			b.addSelectionListener(new SelectionListener()
			{
				@Override
				public void widgetDefaultSelected(SelectionEvent evt)
				{
					// A default selection, such as pressing Enter on the focused button, opens the
					// popup just as a click does.
					widgetSelected(evt);
				}

				@Override
				public void widgetSelected(SelectionEvent evt)
				{
					popup.popupNow();
				}
			});
			// The returned editor forwards hints and values to the popup but exposes only the
			// button as its control, so the choices stay out of sight until the button is pressed.
			return new Editor<Interpretation>()
			{
				public void hint(java.util.Map<String,Object> hints)
				{
					popup.hint(hints);
				}

				public void setValue(Interpretation t)
				{
					popup.setValue(t);
				}

				public Control getControl()
				{
					return b;
				}
			};
		}
	};

	/**
	 * Puts the option data-source editor and the interpretation button in one horizontal row. Each
	 * reads and writes its own property of the step through SubEditorFactory.
	 */
	private EditorFactory<Step> getOptionEditor()
	{
		List<EditorFactory<Step>> params = new ArrayList<EditorFactory<Step>>();
		params.add(new SubEditorFactory<Step, DataSource<RealBrowser>>(SelectOptionAction.OPTION, super.getDatasourceEditorFactory()));
		params.add(new SubEditorFactory<Step, Interpretation>(SelectOptionAction.INTERPRETATION, INTERPRETATION_EDITOR));
		return EditorFactories.layoutHorizontal(params);
	}
}
