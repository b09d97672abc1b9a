/*
 * Rebuilds a load test result editor input from the memento the workbench saved, so the editor can
 * reopen it; the factory itself holds no state.
 */
package com.dalvinia.plugin.wpicore.editors.loadtestresults;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.ui.IElementFactory;
import org.eclipse.ui.IMemento;

/**
 * Restores a {@link LoadtestResultEditorInput} saved with the workbench.
 */
public class LoadtestResultEditorInputFactory implements IElementFactory
{
    @Override
    public IAdaptable createElement(IMemento memento)
    {
        return new LoadtestResultEditorInput(memento);
    }
}
