/*
 * Supplies a "Configure..." drop-down for the test cases selected in a view. The drop-down holds a
 * master configuration wizard, four individual actions (user identity, application state,
 * validators, diagnostic) and one reset action, divided by separators. Selection changes arrive
 * through selectionChanged or setSelection, which turn the selection into an ordered set of
 * TestcaseSelection and recompute enablement. Each action then works through that set one test
 * case at a time. Dialogs are parented by an injected shell provider, or by the workbench modal
 * dialog shell provider if none was set.
 */
package com.dalvinia.plugin.wpicore.wizards.configurator;

import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.util.TextFactory;
import com.peltanor.plugin.wpicore.navigator2.NavigatorSelection;
import com.peltanor.plugin.wpicore.navigator2.actions.ResetTestConfiguration;
import com.peltanor.plugin.wpicore.navigator2.resources.NavigatorResource;
import com.dalvinia.jface.ContributionFactory;
import com.dalvinia.plugin.wpicore.selections.IMultipleTestcasesMultipleElementsSelection;
import com.dalvinia.plugin.wpicore.selections.ISingleTestcaseElementSelection;
import com.dalvinia.plugin.wpicore.selections.TestcaseSelection;
import com.dalvinia.plugin.wpicore.wizards.asm.Asm2Wizard;
import com.dalvinia.plugin.wpicore.wizards.asm.TestcaseDiagnostic;
import com.dalvinia.plugin.wpicore.wizards.authentication2.OpenAuthenticationWizardAction;
import com.dalvinia.plugin.wpicore.wizards.validators.OpenValidationWizardAction;
import com.dalvinia.repository.WptRepository;
import com.dalvinia.swt.WPImageCache;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.window.IShellProvider;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Event;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.BaseSelectionListenerAction;

public class ConfigureTestcaseOptions extends ContributionFactory implements ISelectionChangedListener {

    public ConfigureTestcaseOptions() {
        super(TextFactory.getText("Configure..."), //$NON-NLS-1$
                WPImageCache.getInstance().getImageDescriptor("configure.gif")); //$NON-NLS-1$
        // Starting from the empty selection leaves the factory and every action disabled until a
        // real selection arrives.
        setSelection(StructuredSelection.EMPTY);
    }

    /**
     * Menu order is the master wizard, a separator, the individual wizards, a separator, then the
     * reset actions.
     */
    protected List<IContributionItem> createContributionItems() {
        List<IContributionItem> items = new ArrayList<IContributionItem>();
        items.add(new ActionContributionItem(_master_configuration_wizard));
        items.add(new Separator());
        for (IAction subwizard : _individual_wizards) {
            items.add(new ActionContributionItem(subwizard));
        }
        items.add(new Separator());
        for (IAction reset : _reset_actions) {
            items.add(new ActionContributionItem(reset));
        }
        return items;
    }

    protected ContributionListAction createAction() {
        ContributionListAction action = new ContributionListAction() {
            // Pressing the button itself, rather than opening the list, runs the master
            // configuration wizard.
            protected boolean runDefaultAction(Event evt) {
                _master_configuration_wizard.runWithEvent(evt);
                return true;
            }
        };
        action.setDisabledImageDescriptor(WPImageCache.getInstance().getImageDescriptor("configure-disabled.gif")); //$NON-NLS-1$
        action.setToolTipText(TextFactory.getText("TestcaseAction.tip")); //$NON-NLS-1$
        return action;
    }

    public void selectionChanged(SelectionChangedEvent event) {
        setSelection(event.getSelection());
    }

    /**
     * If the selection is valid, BaseSelectionListenerAction actions get the structured selection,
     * or null for a non-structured one, and set their own enablement. Every other action is
     * enabled. If it is invalid, every action is disabled, listener actions included.
     */
    public void setSelection(ISelection selection) {
        _selected_testcases = getTestcaseSelections(selection);
        boolean valid = isValidSelection();
        setEnabled(valid);
        for (IAction action : getAllActions()) {
            if (valid && action instanceof BaseSelectionListenerAction) {
                IStructuredSelection ss = null;
                if (selection instanceof IStructuredSelection) {
                    ss = (IStructuredSelection) selection;
                }
                ((BaseSelectionListenerAction) action).selectionChanged(ss);
            } else {
                action.setEnabled(valid);
            }
        }
    }

    /**
     * The first test case that is a replay or sits in a read-only repository makes the whole
     * selection invalid. For example, three writable test cases with one replay give false. An
     * empty set also gives false.
     */
    private boolean isValidSelection() {
        for (TestcaseSelection tc : _selected_testcases) {
            if (tc.isReplay()) {
                return false;
            }
            if (!tc.getRepository().isWriteEnabled()) {
                return false;
            }
        }
        /* Require an actual selection */
        return !_selected_testcases.isEmpty();
    }

    /**
     * Only two selection shapes are understood; anything else yields the immutable empty set.
     * LinkedHashSet keeps first-seen order and drops duplicates that TestcaseSelection.equals
     * treats as equal. Navigator resources without a test case are skipped.
     */
    private static Set<TestcaseSelection> getTestcaseSelections(ISelection selection) {

        if (selection instanceof IMultipleTestcasesMultipleElementsSelection) {
            Set<TestcaseSelection> selections = new LinkedHashSet<TestcaseSelection>();
            for (ISingleTestcaseElementSelection sel : ((IMultipleTestcasesMultipleElementsSelection) selection)
                    .getSelectedElements()) {
                selections.add(toTestcaseSelection(sel));
            }
            return selections;
        }

        if (selection instanceof NavigatorSelection) {
            Set<TestcaseSelection> selections = new LinkedHashSet<TestcaseSelection>();
            for (NavigatorResource resource : ((NavigatorSelection) selection).getResources()) {
                HTTPTestCase testcase = resource.getTestcase();
                if (testcase != null) {
                    selections.add(new TestcaseSelection(testcase, resource.getRepository(), null));
                }
            }
            return selections;
        }
        return Collections.emptySet();
    }

    private static TestcaseSelection toTestcaseSelection(ISingleTestcaseElementSelection selection) {
        // An element that already is a TestcaseSelection is reused. Otherwise one is built from
        // its repository, root test case and replay.
        if (selection instanceof TestcaseSelection) {
            return (TestcaseSelection) selection;
        }
        return new TestcaseSelection(selection.getRepository(), selection.getRootTestcase(), selection.getReplay(),
                null);
    }

    /**
     * Collects every action, so setSelection can update their enablement in one pass.
     */
    private List<IAction> getAllActions() {
        List<IAction> actions = new ArrayList<IAction>();
        actions.add(_master_configuration_wizard);
        Collections.addAll(actions, _individual_wizards);
        Collections.addAll(actions, _reset_actions);
        return actions;
    }

    protected Set<TestcaseSelection> getTestcaseSelections() {
        // Callers get a read-only view of the set that setSelection last stored.
        return Collections.unmodifiableSet(_selected_testcases);
    }

    public void setShellProvider(IShellProvider provider) {
        _shell_provider = provider;
    }

    IShellProvider getShellProvider() {
        // An explicitly set provider wins; otherwise the workbench modal dialog shell provider is
        // used.
        if (_shell_provider != null) {
            return _shell_provider;
        }
        return PlatformUI.getWorkbench().getModalDialogShellProvider();
    }

    /**
     * Replaced as a whole on every setSelection and never modified in place.
     */
    private Set<TestcaseSelection> _selected_testcases = Collections.emptySet();
    private IShellProvider _shell_provider;

    private final IAction _master_configuration_wizard = new Action(TextFactory.getText("Configure_for_Replay...")) {
        public void run() {
            // Wizards open one test case at a time, and the first dialog not closed with OK stops
            // the loop. With three test cases selected, cancelling the second means the third is
            // never opened.
            for (TestcaseSelection tc : getTestcaseSelections()) {
                Dialog dialog = OpenConfigurationWizardAction.createWizard(tc, getShellProvider());
                if (dialog.open() != Window.OK) {
                    break;
                }
            }
        }
    };

    /**
     * Each individual action runs its tool once per selected test case, in set order.
     */
    private final IAction[] _individual_wizards = {
            new Action(TextFactory.getText("User_Identity...")) {
                public void run() {
                    for (TestcaseSelection tc : getTestcaseSelections()) {
                        OpenAuthenticationWizardAction.openWizard(getShellProvider(), tc);
                    }
                }
            },
            new Action(TextFactory.getText("Application_State...")) {
                public void run() {
                    for (TestcaseSelection tc : getTestcaseSelections()) {
                        Asm2Wizard.launch(getShellProvider().getShell(), tc.getRootTestcase());
                    }
                }
            },
            new Action(TextFactory.getText("Validators...")) {
                public void run() {
                    for (TestcaseSelection tc : getTestcaseSelections()) {
                        OpenValidationWizardAction.run(getShellProvider().getShell(), tc.getRootTestcase());
                    }
                }
            },
            new Action(TextFactory.getText("Run_Diagnostic...")) {
                public void run() {
                    for (TestcaseSelection tc : getTestcaseSelections()) {
                        // One diagnostic job is scheduled per test case at SHORT priority. The
                        // repository is cast to WptRepository.
                        Job j = TestcaseDiagnostic.runDiagnostic((WptRepository) tc._repository, tc.getRootTestcase());
                        j.setPriority(Job.SHORT);
                        j.schedule();
                    }
                }
            }};

    /**
     * A single reset action, in the mode that resets all content.
     */
    private final ResetTestConfiguration[] _reset_actions = {new ResetTestConfiguration(
            ResetTestConfiguration.Mode.RESET_ALL_CONTENT)};
}
