/*
 * BaseRepositoryElementEditor.createPartControl reads getRepositoryName to find or open the
 * repository it shows.
 */
package com.dalvinia.plugin.wpicore.editors;

import org.eclipse.ui.IEditorInput;

/**
 * Input of an editor showing something that lives in a repository, named by the repository's file
 * path. The name follows the repository when it is renamed.
 */
public interface IRepositoryElementEditorInput extends IEditorInput
{
	String getRepositoryName();

	void setRepositoryName(String name);
}
