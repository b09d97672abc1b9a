/*
 * Creates a new DataSet in the single selected, write-enabled repository and opens it in the
 * dataset editor. The undo history is cleared first, because the dataset is added directly rather
 * than through an operation. The default name is synthesized from a localized base text and the
 * names of the repository's existing datasets. Each creation also increments the usage log's
 * dataset-creation counter.
 */
package com.peltanor.plugin.wpicore.navigator2.actions;

import com.webperfcenter.param.DataSet;
import com.webperfcenter.util.TextFactory;
import com.peltanor.plugin.wpicore.navigator2.NavigatorUtils;
import com.peltanor.plugin.wpicore.navigator2.resources.DataSetResource;
import com.peltanor.plugin.wpicore.navigator2.resources.NavigatorResource;
import com.dalvinia.repository.Repository;
import com.dalvinia.swt.WPImageCache;
import com.dalvinia.util.NameManager;
import com.dalvinia.util.usage.SessionLog;
import com.dalvinia.util.usage.UsageLoggingManager;

import java.util.HashSet;
import java.util.Set;

import org.eclipse.jface.viewers.IStructuredSelection;

class NewDataSetAction extends NavigatorSelectionListenerAction {

    public NewDataSetAction() {
        super(TextFactory.getText("Dataset"));
        this.setImageDescriptor(WPImageCache.getInstance().getImageDescriptor("dataset.gif"));
    }

    @Override
    protected boolean updateSelection(IStructuredSelection selection) {
        if (!super.updateSelection(selection)) {
            return false;
        }
        return getNavigatorSelection().getSelectedRepositories().size() == 1 && getNavigatorSelection().selectionIsWriteEnabled();
    }

    @Override
    public void run() {

        NavigatorUtils.clearUndoHistory();

        // The enablement check guarantees exactly one repository here, so next() has an element.
        Repository repository = getNavigatorSelection().getSelectedRepositories().iterator().next();

        Set<String> names = new HashSet<String>();
        for (DataSet dataset : repository.getDatasetList()) {
            names.add(dataset.getName());
        }
        // Only dataset names are collected, so the name is synthesized against existing datasets
        // alone.
        String default_name = NameManager.synthesizeName(TextFactory.getText("New_Dataset"), names);
        // The new dataset has one column, headed by the localized Field text, and a value array
        // holding a single zero-length inner array.
        DataSet ds = new DataSet(default_name, new String[] { TextFactory.getText("Field") }, new String[][] { new String[0] });

        repository.addDataset(ds);

        // Usage is counted after the dataset is added and before the editor opens.
        UsageLoggingManager.getInstance().getSessionLog().incrementFeatureCount(SessionLog.FEATURE_CREATE_DATASET);

        new DataSetResource(repository, ds).open(NavigatorResource.OpenWith.DATASET_EDITOR);
    }
}
