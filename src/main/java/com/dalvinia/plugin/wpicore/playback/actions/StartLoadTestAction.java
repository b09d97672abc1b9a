/*
 * Starts a load test for the selected load profile through StartLoadTestActionDelegate. It is
 * enabled only when the base class's load-test check passes.
 */
package com.dalvinia.plugin.wpicore.playback.actions;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.plugin.wpicore.playback.StartLoadTestActionDelegate;
import com.dalvinia.swt.WPImageCache;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.PlatformUI;

public class StartLoadTestAction extends PlaybackSelectionListenerAction {
    public StartLoadTestAction(int size) {
        super(TextFactory.getText("Start_Load_Test"));
        setToolTipText(TextFactory.getText("Start_Load_Test"));
        setImageDescriptor(WPImageCache.getInstance().getImageDescriptor(size,
                "load-test.png"));
    }

    @Override
    public void run() {
        // The delegate is initialised with the active workbench window before running. Its
        // arguments come from getLoadProfileSelection, which is non-null whenever enablement
        // passed.
        StartLoadTestActionDelegate action = new StartLoadTestActionDelegate();
        action.init(PlatformUI.getWorkbench().getActiveWorkbenchWindow());
        action.run(
                getLoadProfileSelection().getLoadProfile(),
                getLoadProfileSelection().getRepository());
    }

    @Override
    public boolean updateSelection( IStructuredSelection selection ) {
        // If the base rejects the selection, the load-test validation is skipped.
        if (!super.updateSelection(selection)) {
            return false;
        }
        return super.isLoadTestSelectionValid();
    }
}
