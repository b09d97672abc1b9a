package com.dalvinia.plugin.wpicore.editors.browsertestcase.actions;

import com.dalvinia.plugin.wpicore.selections.BrowserTestcaseSelection;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcase;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.actions.SelectionListenerAction;

/**
 * Provides a selection listener action that only operates
 * on SteppedTestcase selections.
 * 
 */
public class SteppedTestcaseSelectionListenerAction
extends SelectionListenerAction
{
    protected SteppedTestcaseSelectionListenerAction(String text) {
        super(text);
    }
    
    /**
     * This selection listener action will allow any structured selection that
     * returns a SteppedTestcase selection.
     */
    @Override
    protected boolean updateSelection(IStructuredSelection selection) {
        // Accepts only a BrowserTestcaseSelection whose testcase is a SteppedTestcase. Subclasses
        // call this first, then add their own step-count rules.
        if (!super.updateSelection(selection)) { return false; }
        return (selection instanceof BrowserTestcaseSelection && ((BrowserTestcaseSelection)selection).getTestcase() instanceof SteppedTestcase);
    }
    
    /**
     * Safely cast the structured selection for later reference.
     * 
     * This will return the selection as a BrowserTestcaseSelection so we can
     * access the testcase and repository.
     */
    protected final BrowserTestcaseSelection getSteppedTestcaseSelection() {
        // Valid only while updateSelection has accepted the current selection. Any other
        // selection, or a testcase that is not stepped, makes this throw ClassCastException.
        BrowserTestcaseSelection result = (BrowserTestcaseSelection)getStructuredSelection();
        if (!(result.getTestcase() instanceof SteppedTestcase)) {
            throw new ClassCastException("Not a BrowserTestcaseSelection<SteppedTestcase>");
        }
        return result;
    }
}
