/*
 * Offers a cleanup command for repositories picked in the navigator. It is enabled only when
 * exactly one repository is selected, and it opens the cleanup wizard over the shell given at
 * construction.
 */
package com.peltanor.plugin.wpicore.navigator2.actions;

import com.webperfcenter.util.TextFactory;
import com.peltanor.plugin.wpicore.navigator2.NavigatorSelection;
import com.dalvinia.plugin.wpicore.wizards.cleanup.CleanupWizardLauncher;
import com.dalvinia.repository.Repository;
import com.dalvinia.repository.WptRepository;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.window.SameShellProvider;
import org.eclipse.swt.widgets.Shell;

public class CleanupRepositoryAction extends Action
{
    public CleanupRepositoryAction(Shell shell, NavigatorSelection selection)
    {
        _shell = shell;
        _selection = selection;
        setText(TextFactory.getText("Cleanup_Repository"));
        // Enablement is fixed here from the selection passed in, and this class never re-evaluates
        // it.
        setEnabled(_selection.getSelectedRepositories().size() == 1);
    }


    public void run()
    {
        // Each selected repository must be a WptRepository or the cast below throws. Given the
        // enablement rule, this loop runs once.
        for (Repository repository : _selection.getSelectedRepositories())
        { CleanupWizardLauncher.launchWizard(
                (WptRepository)repository, 
                null, 
                new SameShellProvider(_shell)); }
    }


    private NavigatorSelection _selection;
    private Shell _shell;

}
