/*
 * A workbench element factory that rebuilds the editor input from a saved memento.
 */
package com.dalvinia.plugin.wpicore.editors.browsertestcase;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.ui.IElementFactory;
import org.eclipse.ui.IMemento;

/**
 * Restores a {@link SteppedTestcaseEditorInput} saved with the workbench.
 */
public class SteppedTestcaseEditorInputFactory implements IElementFactory
{
    /**
     * The class name serves as the factory ID, so renaming or moving the class changes the ID
     * under which saved inputs are looked up.
     */
    public static final String ID = SteppedTestcaseEditorInputFactory.class.getName();

    @Override
    public IAdaptable createElement(IMemento memento)
    {
        return new SteppedTestcaseEditorInput(memento);
    }
}
