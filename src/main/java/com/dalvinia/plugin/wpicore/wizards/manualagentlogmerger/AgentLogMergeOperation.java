/*
 * Undoable operation grouping all the agent log merges of one manual merge wizard run, so one undo
 * or redo covers them all.
 */
package com.dalvinia.plugin.wpicore.wizards.manualagentlogmerger;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.plugin.wpicore.operations.AbstractMultipleOperation;

import java.util.Collection;

import org.eclipse.core.commands.operations.IUndoableOperation;

/**
 * All the log merges of one ManualMergeWizard run, undone and redone as one step.
 */
class AgentLogMergeOperation extends AbstractMultipleOperation
{
    AgentLogMergeOperation(Collection<IUndoableOperation> ops)
    {
        // The label shown for the grouped operation in undo and redo menus.
        super(TextFactory.getText("AgentLogMergeOperation.label"), ops);
    }
}
