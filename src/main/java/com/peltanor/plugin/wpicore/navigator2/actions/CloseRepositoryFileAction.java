/*
 * Closes every repository in the navigator selection, first asking whether to save when any
 * selected repository is writable. The button index from the confirmation dialog decides, for each
 * repository, between a saving close and closeWithoutSave, and each closed file path is then
 * reported to RecentlyUsedSupport. Enablement comes from updateSelection, which also requires the
 * application to be idle and at least one repository to be selected.
 */
package com.peltanor.plugin.wpicore.navigator2.actions;

import com.webperfcenter.util.TextFactory;
import com.peltanor.plugin.wpicore.navigator2.NavigatorSelection;
import com.dalvinia.plugin.wpicore.AppState;
import com.dalvinia.plugin.wpicore.AppStateMonitor;
import com.dalvinia.repository.RepositoryManager;
import com.dalvinia.repository.WptRepository;
import com.dalvinia.swt.WPImageCache;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.PlatformUI;

public class CloseRepositoryFileAction extends NavigatorSelectionListenerAction
{
    /**
     * Serves as both the action id and the command definition id, so key bindings for that command
     * reach this action.
     */
    private final String ID = "com.peltanor.plugin.wpicore.navigator2.actions.CloseRepositoryFileAction"; //$NON-NLS-1$


    public CloseRepositoryFileAction(int size)
    {
        super(TextFactory.getText("Close_Repository")); //$NON-NLS-1$
        setId(ID);
        setActionDefinitionId(ID);
        setImageDescriptor(WPImageCache.getInstance().getImageDescriptor(size, "repository-close.png")); //$NON-NLS-1$
    }


    public void run()
    {
        NavigatorSelection selection = getNavigatorSelection().getWritableRepositorySelection();
        // 0 = save, 1 = don't save, 2 = cancel
        int result = 1;
        // result starts at 1 (don't save). A selection with no writable repositories therefore
        // closes everything without a prompt and without saving.
        if (selection.size() > 0)
        {
            MessageDialog dialog = new MessageDialog(
                    PlatformUI.getWorkbench().getModalDialogShellProvider().getShell(),
                    TextFactory.getText("CloseRepositoryFileAction.confirm.title"),  //$NON-NLS-1$
                    null,
                    TextFactory.getText("CloseRepositoryFileAction.confirm.prompt", new Object[] {selection.summarize(false)}),//$NON-NLS-1$
                    MessageDialog.QUESTION,
                    new String[] {
                        TextFactory.getText("Save"),//$NON-NLS-1$
                        TextFactory.getText("Dont_Save"),//$NON-NLS-1$
                        TextFactory.getText("Cancel")},//$NON-NLS-1$
                    0);

            result = dialog.open();
            // open blocks until the dialog closes. Any index other than 0 or 1, such as Cancel at
            // index 2, abandons the close.
            if (result < 0 || result > 1)
            { return; }
        }
        
        // The loop covers all selected repositories, not only the writable ones summarized in the
        // prompt.
        for (WptRepository repository : getNavigatorSelection().getSelectedRepositories())
        {
            // MessageDialog.OK is 0, the Save button. Read-only repositories still go through
            // closeWithoutSave even when Save was chosen.
            if (result == MessageDialog.OK && repository.isWriteEnabled())
            { 
                RepositoryManager.getInstance().closeWptRepository(repository);
            }
            else
            { RepositoryManager.getInstance().closeWithoutSave(repository); }
            
            // Every closed repository's path is handed to the recently used support, whichever
            // close branch ran.
            RecentlyUsedSupport.justClosed(repository.getFilePath());
        }
    }


    protected boolean updateSelection(IStructuredSelection selection)
    {
        if (! super.updateSelection(selection))
        { return false; }

        // Closing is offered only while the application state is IDLE.
        if (AppStateMonitor.getInstance().getState() != AppState.IDLE)
        { return false; }
        
        return getNavigatorSelection().getSelectedRepositories().size() > 0;
    }
    
}
