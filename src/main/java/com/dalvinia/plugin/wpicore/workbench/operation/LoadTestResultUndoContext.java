/*
 * Only fixes the element type to LoadtestResult; the load-test prohibiter finds the running result
 * through the inherited getElement.
 */
package com.dalvinia.plugin.wpicore.workbench.operation;

import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.repository.Repository;

/**
 * A load test result as an undo context, tied to its repository.
 */
public class LoadTestResultUndoContext extends RepositoryElementUndoContext
{
    public LoadTestResultUndoContext(LoadtestResult element, Repository repo)
    {
        super(element, repo);
    }
}
