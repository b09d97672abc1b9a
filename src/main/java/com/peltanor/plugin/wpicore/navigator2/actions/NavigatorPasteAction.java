/*
 * Offers a Paste action in the navigator. It is enabled only when the selection names exactly one
 * repository, that selection is write-enabled, and NavigatorPasteOperation reports something to
 * paste. Running it wraps the current navigator selection in a NavigatorPasteOperation and
 * executes it through the workbench operation history.
 */
package com.peltanor.plugin.wpicore.navigator2.actions;

import com.webperfcenter.util.Debug;
import com.webperfcenter.util.TextFactory;
import com.peltanor.plugin.wpicore.navigator2.operations.NavigatorPasteOperation;
import com.dalvinia.swt.WPImageCache;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.PlatformUI;

public class NavigatorPasteAction extends NavigatorSelectionListenerAction {

    public NavigatorPasteAction() {
        super(TextFactory.getText("Paste"));
        this.setImageDescriptor(WPImageCache.getInstance().getImageDescriptor("paste.gif"));
    }

    public boolean updateSelection(IStructuredSelection selection) {
        // The base class check runs first. If it rejects the selection, the action is disabled and
        // the paste conditions below are never evaluated.
        if (!super.updateSelection(selection)) {
            return false;
        }
        return getNavigatorSelection().getSelectedRepositories().size() == 1 && getNavigatorSelection().selectionIsWriteEnabled()
            && NavigatorPasteOperation.hasPasteable();
    }

    public void run() {
        try {
            // The operation is built from the selection as it is when run is called. The progress
            // monitor and UI info adapter are both passed as null, and an ExecutionException is
            // only logged.
            PlatformUI.getWorkbench().getOperationSupport().getOperationHistory().execute(new NavigatorPasteOperation(getNavigatorSelection()),
                null, null);
        } catch (ExecutionException ee) {
            Debug.log.out("Paste - ", ee);
        }
    }
}
