/*
 * A selection that can name the repository holding what it selects.
 */
package com.dalvinia.plugin.wpicore.selections;

import com.dalvinia.repository.Repository;

import org.eclipse.jface.viewers.ISelection;

/**
 * A selection of something held in a repository.
 */
public interface IRepositoryElementSelection extends ISelection
{
	public Repository getRepository();
}
