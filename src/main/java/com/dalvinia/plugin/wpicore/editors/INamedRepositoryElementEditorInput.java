/*
 * Adds a name setter, which BaseRepositoryElementEditor.resourceRenamed calls with the element's
 * new name.
 */
package com.dalvinia.plugin.wpicore.editors;

/**
 * Input naming one element of a repository by its name; the name follows renames of the element.
 */
public interface INamedRepositoryElementEditorInput extends IRepositoryElementEditorInput
{
	void setName(String name);
}
