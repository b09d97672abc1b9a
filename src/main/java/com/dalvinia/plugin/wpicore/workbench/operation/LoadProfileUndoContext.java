/*
 * Only fixes the element type to LoadProfile; matching, label and repository lookup are inherited
 * from RepositoryElementUndoContext.
 */
package com.dalvinia.plugin.wpicore.workbench.operation;

import com.webperfcenter.trainer.model.LoadProfile;
import com.dalvinia.repository.Repository;

/**
 * A load profile as an undo context, tied to its repository.
 */
public class LoadProfileUndoContext extends RepositoryElementUndoContext
{
    public LoadProfileUndoContext(LoadProfile element, Repository repo)
    {
        super(element, repo);
    }
}
