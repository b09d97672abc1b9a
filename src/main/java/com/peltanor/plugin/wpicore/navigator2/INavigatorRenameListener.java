/*
 * Two rename callbacks, one for a single navigator resource and one for a whole repository, each
 * given the renamed object and its new name.
 */
package com.peltanor.plugin.wpicore.navigator2;

import com.peltanor.plugin.wpicore.navigator2.resources.NavigatorResource;
import com.dalvinia.repository.Repository;

/**
 * An editor that follows renames made in the navigator.
 */
public interface INavigatorRenameListener
{
    public void resourceRenamed(NavigatorResource resource, String new_name);

    /**
     * @param new_name the repository's new file path.
     */
    public void repositoryRenamed(Repository repository, String new_name);
}
