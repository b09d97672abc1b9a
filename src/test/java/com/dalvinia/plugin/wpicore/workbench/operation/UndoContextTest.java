/*
 * Executes one operation tagged only with a data set's undo context in a fresh
 * DefaultOperationHistory. It then asks the history whether it can undo under other contexts built
 * by UndoContextFactory. Contexts are made anew for every question, so matching goes by element
 * and repository, not by instance.
 */
package com.dalvinia.plugin.wpicore.workbench.operation;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.webperfcenter.param.DataSet;
import com.webperfcenter.trainer.model.LoadProfile;
import com.dalvinia.repository.Repository;
import com.dalvinia.repository.WptRepository;

import org.eclipse.core.commands.operations.AbstractOperation;
import org.eclipse.core.commands.operations.DefaultOperationHistory;
import org.eclipse.core.commands.operations.IOperationHistory;
import org.eclipse.core.commands.operations.IUndoContext;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.junit.jupiter.api.Test;

/**
 * Element operations are undone from their element's context and from their repository's, never
 * from another element's or another repository's.
 */
class UndoContextTest
{
    @Test
    void repositoryUndoCoversItsElementsOnly() throws Exception
    {
        Repository repo = new WptRepository();
        Repository other_repo = new WptRepository();
        DataSet dataset = new DataSet("d", new String[] { "f" }, new String[][] { { "v" } });
        LoadProfile profile = new LoadProfile("p");
        IOperationHistory history = new DefaultOperationHistory();
        // The operation does nothing; only its contexts matter to the history.
        AbstractOperation op = new AbstractOperation("edit")
        {
            public IStatus execute(IProgressMonitor m, IAdaptable a) { return Status.OK_STATUS; }
            public IStatus redo(IProgressMonitor m, IAdaptable a) { return Status.OK_STATUS; }
            public IStatus undo(IProgressMonitor m, IAdaptable a) { return Status.OK_STATUS; }
        };
        op.addContext(UndoContextFactory.createDataSetContext(dataset, repo));
        // The history runs the operation and, on an OK status, adds it to the undo history that
        // canUndo consults.
        history.execute(op, null, null);

        assertTrue(history.canUndo(UndoContextFactory.createDataSetContext(dataset, repo)));
        assertTrue(history.canUndo(UndoContextFactory.getRepositoryContext(repo)));
        // Same repository, different element: a load profile's context must not match the data
        // set's.
        assertFalse(history.canUndo(UndoContextFactory.createLoadProfileContext(profile, repo)));
        // A second WptRepository is a different repository, even with no elements of its own.
        assertFalse(history.canUndo(UndoContextFactory.getRepositoryContext(other_repo)));

        // an element of an unknown type still belongs to its repository
        IUndoContext unknown = UndoContextFactory.createRepositoryElementContext("x", repo);
        // matches is asked of the element context directly, since no operation with such a context
        // is in the history.
        assertTrue(unknown.matches(UndoContextFactory.getRepositoryContext(repo)));
        assertFalse(unknown.matches(UndoContextFactory.getRepositoryContext(other_repo)));
    }
}
