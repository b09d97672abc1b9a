/*
 * Base class for the compact one-line step editors, with a factory that picks which subclass to
 * build for a given step. A subclass builds its widgets in its constructor from the helper
 * factories here, routes changes through getChangeListener and then calls setEditor. Changes fan
 * out through a MethodDispatcher: addChangeListener registers targets, and _listener is the
 * ChangeListener implementation taken from that dispatcher, through which notifyChanged reaches
 * them. setValue sends hints again after each new value, so child editors get the current
 * repository, testcase and step.
 */
package com.dalvinia.plugin.wpicore.editors.browsertestcase.steps;

import com.dalvinia.plugin.wpicore.editors.abstracted.EditorFactory;
import com.dalvinia.plugin.wpicore.editors.abstracted.GettableEditor;
import com.dalvinia.plugin.wpicore.editors.abstracted.extras.SubEditorFactory;
import com.dalvinia.plugin.wpicore.editors.browsertestcase.ActionTypeEditorFactory;
import com.dalvinia.plugin.wpicore.editors.browsertestcase.StepDisplayContext;
import com.dalvinia.plugin.wpicore.editors.browsertestcase.conditions.ConditionEditor2;
import com.dalvinia.plugin.wpicore.editors.browsertestcase.locators.ElementLocatorEditors;
import com.dalvinia.plugin.wpicore.editors.transaction.DataSourceEditorEntries;
import com.dalvinia.plugin.wpicore.editors.transaction.DataSourceEditorEntry;
import com.dalvinia.plugin.wpicore.editors.transaction.DatasourceEditorInitializationContext;
import com.dalvinia.plugin.wpicore.editors.transaction.InlineDatasourceEditorFactory;
import com.dalvinia.plugin.wpicore.widgets.duration.DurationWidget;
import com.dalvinia.realbrowsers.model.actions.BackAction;
import com.dalvinia.realbrowsers.model.actions.ClickElementAction;
import com.dalvinia.realbrowsers.model.actions.EnterTextAction;
import com.dalvinia.realbrowsers.model.actions.ExecuteScriptAction;
import com.dalvinia.realbrowsers.model.actions.ExtractAction;
import com.dalvinia.realbrowsers.model.actions.ForwardAction;
import com.dalvinia.realbrowsers.model.actions.GotoUrlAction;
import com.dalvinia.realbrowsers.model.actions.HoverAction;
import com.dalvinia.realbrowsers.model.actions.MoveMouseAction;
import com.dalvinia.realbrowsers.model.actions.ScriptedAction;
import com.dalvinia.realbrowsers.model.actions.SelectFrameAction;
import com.dalvinia.realbrowsers.model.actions.SelectOptionAction;
import com.dalvinia.realbrowsers.model.actions.StepDescriptor;
import com.dalvinia.realbrowsers.model.actions.ThinkAction;
import com.dalvinia.realbrowsers.model.actions.VerifyAction;
import com.dalvinia.realbrowsers.model.conditions.Condition;
import com.dalvinia.realbrowsers.model.locators.ElementLocator;
import com.dalvinia.realbrowsers.model.steps.Step;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcase;
import com.dalvinia.repository.Repository;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.RealBrowser;
import com.dalvinia.util.Duration;
import com.dalvinia.util.MethodDispatcher;
import com.dalvinia.util.modification_listeners.ChangeListener;
import com.dalvinia.util.modification_listeners.Modification;
import com.dalvinia.util.modification_listeners.Selector;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.widgets.Composite;

public abstract class CompactStepEditor extends GettableEditor<Step>
{
	public CompactStepEditor(Repository repo, SteppedTestcase testcase)
	{
		// Nothing is given to the base class here. Each subclass supplies its editor through
		// setEditor once its widgets are built.
		super(null);
		_repo = repo;
		_testcase = testcase;
	}

	@Override
	public void setValue(Step step)
	{
		super.setValue(step);
		// Hinting again after the value changes carries the new step to child editors, because
		// hint adds getValue() under the Step key.
		hint(getHints());
	}

	@Override
	public void hint(Map<String,Object> hints)
	{
		// The map is copied so the caller's map is left unchanged. The context entries are keyed
		// by Class.toString(), for example "class com.dalvinia.repository.Repository", and they
		// overwrite any caller entry with the same key.
		hints = new HashMap<String, Object>(hints);
		hints.put(Repository.class.toString(), _repo);
		hints.put(SteppedTestcase.class.toString(), _testcase);
		hints.put(Step.class.toString(), getValue());
		super.hint(hints);
	}

	/**
	 * If this editor can edit the given step this method will return true.
	 */
	public abstract boolean canEdit(Step step);

	public final void addChangeListener(ChangeListener<Modification<Step>> listener)
	{
		_listener_manager.addTarget(listener);
	}

	protected final void notifyChanged(Modification<Step> modification)
	{
		// Listeners are told first, and then the control is laid out again so widgets whose size
		// changed with the edit are repositioned.
		_listener.changed(modification);

		if (getControl() instanceof Composite)
			((Composite) getControl()).layout();
	}

	/**
	 * Field initializers run before the constructor body, so the dispatcher and _listener already
	 * exist when subclass constructors create widgets and wire listeners.
	 */
	private MethodDispatcher _listener_manager = new MethodDispatcher(ChangeListener.class);
	protected ChangeListener<Modification<Step>> _listener = (ChangeListener) MethodDispatcher.getImplementation(_listener_manager);
	private Repository _repo;
	private SteppedTestcase _testcase;

	/**
	 * Tests the action type in a fixed order and returns the first match. Since instanceof also
	 * matches subclasses, an action type that extends another is claimed by whichever check comes
	 * first. Move-mouse and hover share one editor, while back and forward get GenericStepEditor
	 * with a fixed descriptor. Any other action falls through to a GenericStepEditor built from
	 * the step's own descriptor.
	 */
	public static CompactStepEditor createEditor(Composite parent, Step step, StepDisplayContext context)
	{
		if (step.getAction() instanceof GotoUrlAction)
			return new CompactGotoUrlEditor(parent, context.getRepository(), context.getTestcase());

		if (step.getAction() instanceof ThinkAction)
			return new CompactThinkEditor(parent, context.getRepository(), context.getTestcase());

		if (step.getAction() instanceof ClickElementAction)
			return new CompactClickEditor(parent, context.getRepository(), context.getTestcase());

		if (step.getAction() instanceof EnterTextAction)
			return new CompactTypeTextEditor(parent, context.getRepository(), context.getTestcase());

		if (step.getAction() instanceof SelectFrameAction)
			return new CompactSelectFrameEditor(parent, context.getRepository(), context.getTestcase());

		if (step.getAction() instanceof SelectOptionAction)
			return new CompactSelectOptionEditor(parent, context.getRepository(), context.getTestcase());

		if (step.getAction() instanceof MoveMouseAction)
			return new CompactMoveMouseEditor(parent, context.getRepository(), context.getTestcase());
		if (step.getAction() instanceof HoverAction)
			return new CompactMoveMouseEditor(parent, context.getRepository(), context.getTestcase());

		if (step.getAction() instanceof VerifyAction)
			return new CompactVerifyEditor(parent, context.getRepository(), context.getTestcase());

		if (step.getAction() instanceof BackAction)
			return new GenericStepEditor(parent, context.getRepository(), context.getTestcase(), StepDescriptor.BACK);
		if (step.getAction() instanceof ForwardAction)
			return new GenericStepEditor(parent, context.getRepository(), context.getTestcase(), StepDescriptor.FORWARD);

		if (step.getAction() instanceof ExecuteScriptAction)
			return new CompactInjectScriptEditor(parent, context.getRepository(), context.getTestcase());

		if (step.getAction() instanceof ExtractAction)
			return new CompactExtractEditor(parent, context.getRepository(), context.getTestcase());

		if (step.getAction() instanceof ScriptedAction)
			return new CompactExecuteScriptEditor(parent, context.getRepository(), context.getTestcase());

		StepDescriptor descriptor = StepDescriptor.getDescriptor(step);
		return new GenericStepEditor(parent, context.getRepository(), context.getTestcase(), descriptor);
	}

	/**
	 * Builds the action-type chooser for a step. Reading a step yields its descriptor, and
	 * choosing another descriptor swaps in the step returned by new_browser_action.create(step).
	 */
	public EditorFactory<Step> createActionTypeEditor(StepDescriptor descriptor)
	{

		return new SubEditorFactory<Step, StepDescriptor>(new Selector<Step, StepDescriptor>()
		{
			public StepDescriptor get(Step e)
			{
				return StepDescriptor.getDescriptor(e);
			}

			public Step set(Step step, StepDescriptor new_browser_action)
			{
				return new_browser_action.create(step);
			}
		}, ActionTypeEditorFactory.create(descriptor));
	}

	/**
	 * Inline data-source editor filtered by the CONTEXTLESS and REAL_BROWSER attributes and built
	 * with this editor's repository and testcase.
	 */
	protected EditorFactory<DataSource<RealBrowser>> getDatasourceEditorFactory()
	{
		return new InlineDatasourceEditorFactory<RealBrowser>(new DatasourceEditorInitializationContext(_repo, _testcase, DataSourceEditorEntries.byAttributes(DataSourceEditorEntry.Attribute.CONTEXTLESS, DataSourceEditorEntry.Attribute.REAL_BROWSER), false));
	}

	public EditorFactory<Duration> getDurationEditorFactory()
	{
		return DurationWidget.FACTORY;
	}

	public EditorFactory<ElementLocator> getLocatorEditorFactory()
	{
		return ElementLocatorEditors.createLocatorEditorFactory(_repo, _testcase);
	}

	/**
	 * Each call returns a new adapter that forwards into notifyChanged. Subclasses pass it to
	 * their factories so edits reach the added listeners and trigger the relayout.
	 */
	public ChangeListener<Modification<Step>> getChangeListener()
	{
		return new ChangeListener<Modification<Step>>()
		{
			public void changed(Modification<Step> modification)
			{
				notifyChanged(modification);
			}
		};
	}

	/**
	 * Because this method is static, it takes the repository and testcase as arguments rather than
	 * reading this instance's fields.
	 */
	public static EditorFactory<Condition> getConditionEditorFactory(Repository repo, SteppedTestcase testcase)
	{
		return ConditionEditor2.createConditionEditorFactory(repo, testcase);
	}
}
