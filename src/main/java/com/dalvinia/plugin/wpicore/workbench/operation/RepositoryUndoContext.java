/*
 * Identifies a repository for the operation history; equality, hash and matching all rest on the
 * identity of the wrapped repository.
 */
package com.dalvinia.plugin.wpicore.workbench.operation;

import com.dalvinia.repository.Repository;

import org.eclipse.core.commands.operations.IUndoContext;
import org.eclipse.core.commands.operations.UndoContext;

/**
 * The undo context of a whole repository. Two contexts of the same repository are equal and match
 * each other, so contexts made at different times work together.
 */
public class RepositoryUndoContext extends UndoContext
{
    private final Repository _repository;

    public RepositoryUndoContext(Repository repo)
    {
        _repository = repo;
    }

    public Repository getRepository()
    {
        return _repository;
    }

    @Override
    public String getLabel()
    {
        return String.valueOf(_repository);
    }

    @Override
    public boolean matches(IUndoContext context)
    {
        // Matching is plain equality, so an element context never matches here; only another
        // context of the same repository does.
        return equals(context);
    }

    @Override
    public boolean equals(Object o)
    {
        return o instanceof RepositoryUndoContext && ((RepositoryUndoContext)o)._repository == _repository;
    }

    @Override
    public int hashCode()
    {
        // The identity hash fits the identity comparison in equals, so equal contexts land in the
        // same hash bucket.
        return System.identityHashCode(_repository);
    }
}
