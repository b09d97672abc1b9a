/*
 * Rebuilds a load test report editor input from the memento the workbench saved, so the editor can
 * reopen it; the factory itself holds no state.
 */
package com.dalvinia.plugin.wpicore.editors.reports;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.ui.IElementFactory;
import org.eclipse.ui.IMemento;

/**
 * Restores a {@link LoadTestReportEditorInput} saved with the workbench.
 */
public class LoadTestReportEditorInputFactory implements IElementFactory
{
    @Override
    public IAdaptable createElement(IMemento memento)
    {
        return new LoadTestReportEditorInput(memento);
    }
}
