/*
 * Runs the dataset import dialog against the one selected writable repository, seeding the dialog
 * from the selected dataset when there is exactly one. After the dialog closes, its import
 * configuration decides whether the resulting dataset is added as new or merged into an existing
 * dataset found by name.
 */
package com.peltanor.plugin.wpicore.navigator2.actions;

import com.webperfcenter.param.DataSet;
import com.webperfcenter.param.DatasetImportConfiguration;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.plugin.wpicore.editors.dataset.DatasetImportDialog;
import com.dalvinia.repository.Repository;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.ui.PlatformUI;

/**
 * Action to create a dataset from an import file.  If a dataset is selected when the
 * action is run, the import configuration defaults to be based on that dataset's
 * current import configuration.
 */
public class ImportDatasetAction extends NavigatorSelectionListenerAction 
{

    public ImportDatasetAction()
    {
        super(TextFactory.getText("Dataset...")); //$NON-NLS-1$
    }

    
    /**
     * Enabled for exactly one repository, at most one dataset and a write-enabled selection. run
     * depends on the single repository being present.
     */
    protected boolean updateSelection(IStructuredSelection selection)
    {
        if (! super.updateSelection(selection))
        { return false; }
        
        return (getNavigatorSelection().getSelectedRepositories().size() == 1 &&
                getNavigatorSelection().getSelectedDatasets().size() <= 1 &&
                getNavigatorSelection().selectionIsWriteEnabled());
    }


    public void run()
    {
        Repository repository = getNavigatorSelection().getSelectedRepositories().iterator().next();
        
        DatasetImportConfiguration config = null;
        String dataset_name = null;
        // With no dataset selected, both name and config stay null and are passed to the dialog as
        // such.
        if (getNavigatorSelection().getSelectedDatasets().size() == 1)
        {
            DataSet d = getNavigatorSelection().getSelectedDatasets().iterator().next();
            config = d.getImportConfig();
            dataset_name = d.getName();
        }
        
        DatasetImportDialog dialog = new DatasetImportDialog(
                PlatformUI.getWorkbench().getModalDialogShellProvider().getShell(),
                repository,
                dataset_name,
                config);
        int rc = dialog.open();
        // Only Cancel ends the action here; any other return code goes on to check the dialog's
        // dataset.
        if (rc == Window.CANCEL)
        { return; }

        // No dataset from the dialog means there is nothing to add or import.
        if (dialog.getDataset() == null)
        { return; }
        
        // _new_set chooses between adding the dialog's dataset to the repository and importing its
        // data into the existing dataset named by _name. That named dataset must exist in the
        // repository, because the lookup result is used directly.
        if (dialog.getImportConfig()._new_set)
        { 
            repository.addDataset(dialog.getDataset());
        }
        else
        {
            DataSet original_set = repository.getDataset(dialog.getImportConfig()._name);
            original_set.importData(dialog.getDataset());
        }
    }


}
