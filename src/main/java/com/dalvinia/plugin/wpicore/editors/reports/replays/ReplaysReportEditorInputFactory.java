/*
 * Lets the workbench recreate a replays report editor input from the memento it saved for that
 * input.
 */
package com.dalvinia.plugin.wpicore.editors.reports.replays;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.ui.IElementFactory;
import org.eclipse.ui.IMemento;

/**
 * Restores a {@link ReplaysReportEditorInput} saved with the workbench.
 */
public class ReplaysReportEditorInputFactory implements IElementFactory
{
    @Override
    public IAdaptable createElement(IMemento memento)
    {
        // All restoring is left to the input's constructor that takes the memento.
        return new ReplaysReportEditorInput(memento);
    }
}
