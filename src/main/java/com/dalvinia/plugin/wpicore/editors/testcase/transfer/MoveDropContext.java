package com.dalvinia.plugin.wpicore.editors.testcase.transfer;

import com.dalvinia.plugin.wpicore.editors.testcase.TestcaseEditorPane;
import com.dalvinia.plugin.wpicore.selections.ISingleTestcaseElementSelection;

import org.eclipse.swt.dnd.TransferData;

/**
 * Drop context for moving elements that are already part of a testcase.
 */
class MoveDropContext extends IncomingDropContext {
    

    /**
     * The element type is computed once here from the move source and used for every later target
     * check.
     */
    public MoveDropContext(TestcaseEditorPane editor, 
                           ElementMoveSource source) {
        super(editor, source.getElementType());
        _source = source;
    }

    @Override
    protected ElementSource createSource(Object data) {
        // The drop data is ignored; every drop uses the same move source.
        return _source;
    }

    @Override
    protected String getOperationKey() {
        return "Move_X";
    }
    
    /**
     * Any transfer type is accepted, the moved elements are taken from the source directly.
     */
    @Override
    public boolean validateWithType(TransferData newtype) {
        return true;
    }

    /**
     * Rejects a target that is itself being moved.
     */
    @Override
    public boolean isValidTarget(ISingleTestcaseElementSelection target, int location) {
        ElementMoveSource.MoveSelection selection = _source.getSelection();
        // dropping onto an immediate parent of a moved element would not move anything
        if ((location == 3) 
                && selection.getTargetImmediateAncestory().contains(target)) {
            return false;
        }
        return !(selection.willBeMoved(target)) && super.isValidTarget(target, location);
    }
    
    private final ElementMoveSource _source;
}
