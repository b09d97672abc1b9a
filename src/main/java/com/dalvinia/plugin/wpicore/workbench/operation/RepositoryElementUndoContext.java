/*
 * Element and repository are fixed at construction. matches compares elements by identity with
 * other element contexts and defers every other context to the repository context that
 * UndoContextFactory gives for the repository.
 */
package com.dalvinia.plugin.wpicore.workbench.operation;

import com.dalvinia.repository.Repository;

import org.eclipse.core.commands.operations.IUndoContext;
import org.eclipse.core.commands.operations.UndoContext;

/**
 * The undo context of one element of a repository (test case, dataset, load profile, result). It
 * matches any context of the same element and its repository's context, so repository-wide undo
 * covers the element's operations.
 */
public abstract class RepositoryElementUndoContext extends UndoContext
{
    private final Object _element;
    private final Repository _repository;

    protected RepositoryElementUndoContext(Object element, Repository repo)
    {
        _element = element;
        _repository = repo;
    }

    public Object getElement()
    {
        return _element;
    }

    public Repository getRepository()
    {
        return _repository;
    }

    @Override
    public String getLabel()
    {
        // String.valueOf turns a null element into the label "null" instead of throwing.
        return String.valueOf(_element);
    }

    @Override
    public boolean matches(IUndoContext context)
    {
        if (context instanceof RepositoryElementUndoContext)
            return ((RepositoryElementUndoContext)context)._element == _element;
        return UndoContextFactory.getRepositoryContext(_repository).matches(context);
    }
}
