/*
 * Selects, in the open views, whatever a single navigator resource points to. The action is
 * enabled only when exactly one resource is selected and its getSelection is non-null. run raises
 * the selection in the navigator view and applies that resource's selection there.
 */
package com.peltanor.plugin.wpicore.navigator2.actions;

import com.webperfcenter.util.TextFactory;
import com.peltanor.plugin.wpicore.navigator2.Navigator2;
import com.peltanor.plugin.wpicore.navigator2.resources.NavigatorResource;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.PlatformUI;

public class NavigatorSelectAction extends NavigatorSelectionListenerAction {

    public NavigatorSelectAction() {
        super(TextFactory.getText("Select_All"));
    }

    protected boolean updateSelection(IStructuredSelection selection) {
        if (!super.updateSelection(selection)) {
            return false;
        }
        // The label is updated on every selection change, before the enablement test, so it
        // describes the selection even when the action ends up disabled.
        setText(TextFactory.getText("Select_X_In_All_Open_Views", new Object[] { getNavigatorSelection().expandFolders().summarize(true) }));

        return getNavigatorSelection().getResources().size() == 1 && getNavigatorSelection().getResources().iterator().next().getSelection() != null;
    }

    public void run() {
        // The cast requires the active part to be the Navigator2 view; any other active part
        // throws ClassCastException.
        Navigator2 navigator_view = ((Navigator2) PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().getActivePart());
        navigator_view.raise(getNavigatorSelection());
        navigator_view.setSelection(getNavigatorSelection().getResources().iterator().next().getSelection());
    }
}
