/*
 * Deletes the selected navigator resources through an undoable NavigatorDeleteOperation, after
 * first dealing with references to selected datasets. For each dataset resource it builds a
 * RemoveDataSourceCommand for beneficiary HTTP testcases, and it counts browser testcases in the
 * selected repositories that use the dataset. If any reference exists, the user chooses whether
 * references are removed as well. The surviving commands then travel with the operation into the
 * workbench operation history, and a refresh is requested.
 */
package com.peltanor.plugin.wpicore.navigator2.actions;

import com.webperfcenter.util.Debug;
import com.webperfcenter.util.TextFactory;
import com.peltanor.plugin.wpicore.navigator2.operations.NavigatorDeleteOperation;
import com.peltanor.plugin.wpicore.navigator2.resources.NavigatorResource;
import com.dalvinia.plugin.wpicore.product.MultipleChoiceDialog;
import com.dalvinia.plugin.wpicore.view.selection.RefreshManager;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcase;
import com.dalvinia.repository.WptRepository;
import com.dalvinia.trainer.playback.datasource.DatasetParameterSource;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.RealBrowser;
import com.dalvinia.trainer.playback.datasource2.management.DataSourceSelector;
import com.dalvinia.trainer.playback.datasource2.management.RemoveDataSourceCommand;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.IUndoableOperation;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;

public class NavigatorDeleteAction extends NavigatorSelectionListenerAction 
{
    
    public NavigatorDeleteAction()
    {
        super(TextFactory.getText("Delete")); //$NON-NLS-1$
        ISharedImages sharedImages = PlatformUI.getWorkbench().getSharedImages();
        setImageDescriptor(sharedImages.getImageDescriptor(ISharedImages.IMG_TOOL_DELETE));
    }
    
    
    @Override
    public boolean updateSelection(IStructuredSelection selection)
    {
        if (! super.updateSelection(selection))
        { return false; }
        
        // Deletion needs the selection both to offer edit options and to be write-enabled.
        return (getNavigatorSelection().offerEditOptions() &&
                getNavigatorSelection().selectionIsWriteEnabled());
    }

    
    public void run()
    {
        List<RemoveDataSourceCommand> removals = new ArrayList<RemoveDataSourceCommand>();
        // This first counts browser testcases that use a selected dataset, and later gains one for
        // each removal command.
        int number_references = 0;
        for(final NavigatorResource resource : getNavigatorSelection().getResources())
        {
            // Resources without a dataset need no reference handling.
            if (resource.getDataset() == null)
            { continue; }
            
            // A removal command is built only when the resource's beneficiaries include selected
            // HTTP testcases, and one command covers all of them.
            if (resource.beneficiaries().getSelectedHttpTestcases().size() > 0)
            {
                removals.add(new RemoveDataSourceCommand(resource.beneficiaries().getSelectedHttpTestcases(),
                        new DataSourceSelector<DataSource>()
                        {
                            // Matches only DatasetParameterSource entries whose parameter ID uses
                            // this resource's dataset. Declaring the loop variable final lets the
                            // anonymous class read it.
                            public boolean select(DataSource ds)
                            {
                                if (! (ds instanceof DatasetParameterSource))
                                { return false; }
                                DatasetParameterSource dssource = (DatasetParameterSource)ds;
                                return dssource.getParamID().usesDataSet(resource.getDataset());
                            }
                        })
                    );
            }
            
            // Browser testcases are only counted here. No removal command is built for them.
            for (WptRepository repository : getNavigatorSelection().getSelectedRepositories())
            {
                for (SteppedTestcase testcase : repository.getBrowserTestcaseList())
                {
                    List<DataSource<RealBrowser>> sources = new ArrayList<DataSource<RealBrowser>>();
                    testcase.getDatasources(sources);
                    for (DataSource source : sources)
                    {
                        if (source instanceof DatasetParameterSource)
                        {
                            // Matching is by name: the dataset name stored in the parameter ID is
                            // compared against the resource's dataset name.
                            if (((DatasetParameterSource)source).getParamID().getDataset().equals(resource.getDataset().getName()))
                            {
                                ++number_references;
                                // break leaves only the source loop, so each testcase counts once
                                // per dataset however many of its sources match.
                                break;
                            }
                        }
                    }
                }
            }
        }
                    
        // Example: one dataset used by two browser testcases that also has selected HTTP
        // beneficiaries gives 2 + 1 = 3 references, which triggers the prompt.
        number_references += removals.size();
        
        if (number_references > 0)
        {
            int result;
            // The prompt offers both the delete and don't-delete choices only when removal
            // commands exist. Without them, only the don't-delete choice is shown.
            if (removals.size() > 0)
            {
                result = new MultipleChoiceDialog(
                    PlatformUI.getWorkbench().getModalDialogShellProvider().getShell(),
                    TextFactory.getText("NavigatorDeleteAction.delete_dataset_title"), //$NON-NLS-1$
                    TextFactory.getText("NavigatorDeleteAction.delete_dataset_explanation"), //$NON-NLS-1$
                    TextFactory.getText("NavigatorDeleteAction.delete_references"), //$NON-NLS-1$
                    TextFactory.getText("NavigatorDeleteAction.dont_delete_references") //$NON-NLS-1$
                ).open();
            }
            else
            {
                result = new MultipleChoiceDialog(
                    PlatformUI.getWorkbench().getModalDialogShellProvider().getShell(),
                    TextFactory.getText("NavigatorDeleteAction.delete_dataset_title"), //$NON-NLS-1$
                    TextFactory.getText("NavigatorDeleteAction.delete_dataset_explanation"), //$NON-NLS-1$
                    TextFactory.getText("NavigatorDeleteAction.dont_delete_references") //$NON-NLS-1$
                ).open();
            }

            // A negative result abandons the delete entirely.
            if (result < 0)
            { return; }

            // Choosing 1 drops the removal commands, so the datasets are deleted while references
            // to them stay.
            if (result == 1)
            { removals.clear(); }
        }

        // The operation carries the selection and whatever removal commands survived, possibly
        // none.
        IUndoableOperation operation = new NavigatorDeleteOperation(getNavigatorSelection(), removals);
        try {
            // Executing through the workbench operation history, here with no progress monitor or
            // info adapter, records the delete there for undo.
            PlatformUI.getWorkbench().getOperationSupport().getOperationHistory().execute(
                    operation,
                    null,
                    null);
        } catch (ExecutionException e) {
            Debug.log.out("NavigatorDeleteAction - " , e); //$NON-NLS-1$
        }
        // A refresh is requested even when execution failed and was only logged.
        RefreshManager.getInstance().refreshSoon();
    }

}
