/*
 * Lets the workbench recreate a testcase report editor input from the memento it saved for that
 * input.
 */
package com.dalvinia.plugin.wpicore.editors.reports.testcase;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.ui.IElementFactory;
import org.eclipse.ui.IMemento;

/**
 * Restores a {@link TestcaseReportEditorInput} saved with the workbench.
 */
public class TestcaseReportEditorInputFactory implements IElementFactory
{
    @Override
    public IAdaptable createElement(IMemento memento)
    {
        // The input's memento constructor does all the restoring; this factory only calls it.
        return new TestcaseReportEditorInput(memento);
    }
}
