/*
 * Decides whether a load profile may be run, letting an open editor for that profile veto before a
 * fresh model validation decides.
 */
package com.dalvinia.plugin.wpicore.editors.loadtest;

import com.webperfcenter.trainer.model.LPValidation;
import com.webperfcenter.trainer.model.LPValidationState;
import com.webperfcenter.trainer.model.LoadProfile;

import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;

public class LoadtestConfigStatusManager {

    /**
     * Both checks must pass. An open editor answering false ends the check; otherwise LPValidation
     * decides, and with no open editor only LPValidation counts.
     */
    public static boolean validToTest(LoadProfile lp) {
        // Check an open loadtest config editor first since it stays updated
        LoadtestConfigEditor ed = findLoadtestEditor(lp, false);
        if (ed != null && !ed.validToTest()) {
            return false;
        }
        LPValidationState status = new LPValidation().validate(lp);
        return status.isRunnable();
    }

    /**
     * Searches only the pages of the active window. Returns null without a workbench or active
     * window, or when no editor holds this exact profile instance.
     */
    private static LoadtestConfigEditor findLoadtestEditor(LoadProfile lp, boolean activatePage) {
        if (PlatformUI.getWorkbench() == null || PlatformUI.getWorkbench().getActiveWorkbenchWindow() == null) {
            return null;
        }
        IWorkbenchPage[] pages = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getPages();
        for (int i = 0; i < pages.length; i++) {

            IEditorReference[] editors = pages[i].getEditorReferences();

            // create the editors first
            for (int j = 0; j < editors.length; j++) {
                // getEditor(true) instantiates editors not yet restored, so the second pass can
                // inspect every editor on the page.
                editors[j].getEditor(true);
            }

            // now actually see if the generated editor is our matching one
            for (int j = 0; j < editors.length; j++) {
                IEditorPart ed = editors[j].getEditor(false);
                if (ed instanceof LoadtestConfigEditor) {
                    if (((LoadtestConfigEditor) ed).getLoadtest() == lp) {
                        // Switches the window to the page holding the match only when asked;
                        // validToTest never asks.
                        if (activatePage)
                            PlatformUI.getWorkbench().getActiveWorkbenchWindow().setActivePage(pages[i]);
                        return (LoadtestConfigEditor) ed;
                    }
                }
            }
        }
        return null;
    }

}
