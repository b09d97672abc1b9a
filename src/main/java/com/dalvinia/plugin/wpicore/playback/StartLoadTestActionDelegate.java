/*
 * Starts a load test for a single selected load profile from an Eclipse workbench toolbar action
 * whose dropdown offers an immediate run or a scheduled one. run(IAction) requires the IDLE app
 * state and a profile selection, then run(profile, repository) checks every testcase, builds a
 * StartLoadTestCommand, validates it, warns about mixed HTTP and browser testcases and starts it
 * attended. checkState enables the action only when idle, with one load profile that
 * LoadtestConfigStatusManager accepts, and with _readOnlyRepo unset. Both dropdown items reach
 * widgetSelected, which calls either run(null) or scheduleTest, and scheduleTest hands the
 * validated command to a ScheduledCommandDialog.
 */
package com.dalvinia.plugin.wpicore.playback;

import com.webperfcenter.trainer.model.LoadProfile;
import com.webperfcenter.trainer.model.LoadProfileEntry;
import com.webperfcenter.util.Debug;
import com.webperfcenter.util.TextFactory;
import com.peltanor.plugin.wpicore.navigator2.NavigatorUtils;
import com.peltanor.plugin.wpicore.navigator2.resources.LoadProfileResource;
import com.dalvinia.analyzer.testvalidation.ReplayValidationFailure;
import com.dalvinia.analyzer.testvalidation.TestcasePreparation;
import com.dalvinia.plugin.wpicore.AppState;
import com.dalvinia.plugin.wpicore.AppStateAction;
import com.dalvinia.plugin.wpicore.editors.loadtest.LoadtestConfigStatusManager;
import com.dalvinia.plugin.wpicore.selections.LoadProfileSelection;
import com.dalvinia.plugin.wpicore.selections.PeltaNorSelections;
import com.dalvinia.plugin.wpicore.verification.ReplayStatusCheck;
import com.dalvinia.realbrowsers.model.testcase.ITestcase;
import com.dalvinia.repository.Repository;

import java.util.List;
import java.util.ListIterator;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.ui.IWorkbenchWindowPulldownDelegate2;
import org.eclipse.ui.PlatformUI;

public class StartLoadTestActionDelegate extends AppStateAction
              implements IWorkbenchWindowPulldownDelegate2, SelectionListener
{
    public static final String ID = "com.dalvinia.plugin.wpicore.playback.StartLoadTestAction";

    private Menu _toolbar_menu;
    private MenuItem _scheduled_item;
    private MenuItem _loadtest_item;

    //
    //    AppStateAction overrides
    //
    @Override
    public void run(IAction action)
    {
        // The undo history is cleared before any check, so it is lost even when the start is
        // refused below.
        NavigatorUtils.clearUndoHistory();
        // When reached from the dropdown's load test item, action is null here.
        super.run(action);

        // The action should only be enabled when idle, but recheck to make sure that it's legal.
        AppState state = getState();
        // checkState already disables the action outside IDLE, so this only catches a state change
        // between enabling and clicking; it logs and returns without a dialog.
        if (!state.equals(AppState.IDLE))
        {
            Debug.log.out("StartLoadTestAction.run() - tried to start a load test when not idle.  AppState: " + state);
            return;
        }

        ISelection selection = getSelection();
        // resolveSingular reduces the selection first, so only a result that is a
        // LoadProfileSelection goes on; anything else falls through to the error dialog at the
        // end.
        selection = PeltaNorSelections.resolveSingular(selection);
        if (selection instanceof LoadProfileSelection)
        {
            LoadProfileSelection profile_selection = (LoadProfileSelection) selection;
            LoadProfile profile = profile_selection.getLoadProfile();
            Repository repository = profile_selection.getRepository();
            // A selection without a profile shows the same error dialog as a selection of the
            // wrong type.
            if (profile == null)
            {
                Debug.log.out("StartLoadTestAction.run() - null profile in selection: " + selection);
                MessageDialog.openError(getWindow().getShell(),
                                        TextFactory.getText("StartLoadTestAction.no_selection.title"),
                                        TextFactory.getText("StartLoadTestAction.no_selection.message"));
                return;
            }

            run(profile, repository);
            return;
        }
        
        // The selection is not a single load profile
        Debug.log.out("StartLoadTestAction.run() - StartLoadTest selected, but should not have been enabled due to selection type: " + selection);
        MessageDialog.openError(getWindow().getShell(),
                TextFactory.getText("StartLoadTestAction.no_selection.title"),
                TextFactory.getText("StartLoadTestAction.no_selection.message"));
        
    }
    
    /**
     * Callable directly with a profile and repository, and it does no AppState check itself. It
     * returns silently on the first entry that fails validToReplay, before a command is built.
     * command.validate() checks each entry again, then the app mode, replays, engines and testcase
     * preparation. run(false) uses the scheduler defaults, so the test is not started if engine
     * preparation ends with ERROR or CANCEL.
     */
    public void run(LoadProfile profile, Repository repository) {
        // Now check to ensure all testcases within LoadProfile are valid to replay
        List<LoadProfileEntry> entries = profile.getEntries();
        for (ListIterator<LoadProfileEntry> iter = entries.listIterator(); iter.hasNext();)
        {
            LoadProfileEntry entry = iter.next();
            ITestcase tc = entry.getITestcase();
            
            if (!ReplayStatusCheck.validToReplay(tc, repository))
                return; // not able to load test this profile
        }
        
        StartLoadTestCommand command = new StartLoadTestCommand(profile, repository, getWindow());

        boolean ok_to_continue = command.validate(); 
        if (!ok_to_continue) return;
        
        // The mixed-testcase warning comes only after validation has passed, so it appears only
        // for a test that will go ahead; closing it does not stop the start.
        noticeMixedLoadTests(profile);    	
        
        command.run(false);
    	
    }
    
    /**
     * Warns only when the profile holds both kinds; a profile of only HTTP or only browser
     * testcases passes with no dialog.
     */
    private void noticeMixedLoadTests(LoadProfile profile) {
        // Warn the user if the load profile contains both HTTP and Browser testcases
        if (profile.includesBrowserTestcases() && profile.includesHTTPTestcases())
        {
            MessageDialog.openWarning(PlatformUI.getWorkbench().getModalDialogShellProvider().getShell(),
                TextFactory.getText("StartLoadTestAction.mixed_load_test_warning.title"),
                TextFactory.getText("StartLoadTestAction.mixed_load_test_warning.message"));
            
        }

        
    }
    

    @Override
    public void checkState(AppState state, ISelection selection)
    {
        // With no bound action yet there is nothing to update, so the call does nothing.
        IAction action = getAction();
        if (action != null)
        {
            if (state.equals(AppState.IDLE))
            {
                // allow for load profile resources
                LoadProfile lp = null;
                // Three selection forms yield a profile: a LoadProfileSelection, or a one-element
                // structured selection holding a LoadProfile or a LoadProfileResource. For
                // example, two selected profiles give size 2, lp stays null and the action is
                // disabled.
                if (selection instanceof LoadProfileSelection) {
                    lp = ((LoadProfileSelection) selection).getLoadProfile();
                } else if (selection instanceof IStructuredSelection) {
                    IStructuredSelection ss = (IStructuredSelection) selection;
                    if (ss.size() == 1) {
                        Object sel = ss.getFirstElement();
                        if (sel instanceof LoadProfile) lp = (LoadProfile) sel;
                        if (sel instanceof LoadProfileResource) {
                            lp = ((LoadProfileResource) sel).getLoadProfile();
                        }
                    }
                }
                if (lp != null && LoadtestConfigStatusManager.validToTest(lp)) {
                    action.setEnabled(true);
                } else {
                    action.setEnabled(false);
                }
            }
            else action.setEnabled(false);
            
            // Applied last so that a read-only repository disables the action even after the
            // checks above enabled it.
            if (_readOnlyRepo) action.setEnabled(false);
        }
    }
    
    /**
     * Resolves the selection with resolveSingular, as run does. Preflight runs before validate(),
     * and the dialog then takes over running the command.
     */
    private void scheduleTest()
    {
        ISelection selection = getSelection();
        // Unlike run(IAction), this path checks neither AppState nor clears the undo history.
        selection = PeltaNorSelections.resolveSingular(selection);
        if (selection instanceof LoadProfileSelection)
        {
            LoadProfileSelection profile_selection = (LoadProfileSelection) selection;
            LoadProfile profile = profile_selection.getLoadProfile();
            Repository repository = profile_selection.getRepository();

            try {
                // On this path preflight runs before validate(). The immediate path runs preflight
                // only later, in startTestNow, just before the controller starts.
                TestcasePreparation.preflightForLoadTest(repository, profile);
            } catch (ReplayValidationFailure rvf) {
                ReplayStatusCheck.handleError(rvf);
                return;
            }

            StartLoadTestCommand command = new StartLoadTestCommand(profile, repository, getWindow());
            
            if (!command.validate())
                return;

            noticeMixedLoadTests(profile);
        	
            // Create the scheduled command dialog
            ScheduledCommandDialog schedule_dialog = new ScheduledCommandDialog(getWindow().getShell(), 
                    command);

            schedule_dialog.open();

        }
        else
        {
            // A wrong selection here is only logged and no dialog is shown, unlike run(IAction).
            Debug.log.out("StartLoadTestAction.scheduleTest() - wrong selection type");
        }

    }

    public Menu getMenu(Menu parent)
    {
        // This overload provides no menu.
        return null;
    }

    public Menu getMenu(Control parent)
    {
        // The dropdown is built once and cached. Later calls return the same Menu, so the item
        // fields stay valid for the identity checks in widgetSelected.
        if (_toolbar_menu != null)
            return _toolbar_menu;

        // Create the dropdown
        _toolbar_menu = new Menu(parent);

        _loadtest_item = new MenuItem(_toolbar_menu, SWT.NONE);
        _loadtest_item.setText(TextFactory.getText("StartLoadTestAction.menu.loadtest"));
        _loadtest_item.addSelectionListener(this);
        
        // The separator is not kept in a field because it never has to be told apart in
        // widgetSelected.
        new MenuItem(_toolbar_menu, SWT.SEPARATOR);
  
        _scheduled_item = new MenuItem(_toolbar_menu, SWT.NONE);
        _scheduled_item.setText(TextFactory.getText("StartLoadTestAction.menu.schedule"));
        _scheduled_item.addSelectionListener(this);

        return _toolbar_menu;
    }

    // SelectionListener methods, used for interacting with the menu
    @Override
    public void widgetDefaultSelected(SelectionEvent e)
    {
    }

    @Override
    public void widgetSelected(SelectionEvent e)
    {
        // Items are matched by identity with the cached MenuItems; a source matching neither is
        // ignored.
        if (e.getSource() == _scheduled_item)
        {
            Debug.log.out("StartLoadTestAction.widgetSelected() - start advanced");

            scheduleTest();
        }
        else if (e.getSource() == _loadtest_item)
        {
            Debug.log.out("StartLoadTestAction.widgetSelected() - start loadtest");

            // Passing null runs the full IAction path, so the idle and selection checks apply to
            // menu starts as well.
            run(null);
        }
    }
}
