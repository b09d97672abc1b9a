/*
 * Hands the saved memento to the LoadtestConfigEditorInput constructor, which rebuilds the input
 * from it whenever the workbench restores such an editor.
 */
package com.dalvinia.plugin.wpicore.editors.loadtest;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.ui.IElementFactory;
import org.eclipse.ui.IMemento;

/**
 * Restores a {@link LoadtestConfigEditorInput} saved with the workbench.
 */
public class LoadtestConfigEditorInputFactory implements IElementFactory
{
    @Override
    public IAdaptable createElement(IMemento memento)
    {
        return new LoadtestConfigEditorInput(memento);
    }
}
