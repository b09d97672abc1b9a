/*
 * An Eclipse element factory that rebuilds a DatasetEditorInput from a saved memento, for example
 * when the workbench restores editors.
 */
package com.dalvinia.plugin.wpicore.editors.dataset;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.ui.IElementFactory;
import org.eclipse.ui.IMemento;

/**
 * Restores a DatasetEditorInput from the memento it saved (registered as an element factory).
 */
public class DatasetEditorInputFactory implements IElementFactory
{
	@Override
	public IAdaptable createElement(IMemento memento)
	{
		return new DatasetEditorInput(memento);
	}
}
