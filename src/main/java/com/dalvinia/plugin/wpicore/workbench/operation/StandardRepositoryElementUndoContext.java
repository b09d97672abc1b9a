package com.dalvinia.plugin.wpicore.workbench.operation;

import com.dalvinia.repository.Repository;

/**
 * A test case or dataset as an undo context, tied to its repository.
 */
public class StandardRepositoryElementUndoContext extends RepositoryElementUndoContext
{
    public StandardRepositoryElementUndoContext(Object element, Repository repo)
    {
        super(element, repo);
    }
}
