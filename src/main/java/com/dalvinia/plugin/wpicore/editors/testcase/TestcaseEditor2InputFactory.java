/*
 * Workbench element factory that rebuilds an editor input from a memento. It returns null when the
 * repository name or the testcase name was not restored.
 */
package com.dalvinia.plugin.wpicore.editors.testcase;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.ui.IElementFactory;
import org.eclipse.ui.IMemento;

/**
 * Restores a {@link TestcaseEditor2Input} from what it saved, so the testcase editor reopens on
 * workbench start.
 */
public class TestcaseEditor2InputFactory implements IElementFactory
{
	public IAdaptable createElement(IMemento memento)
	{
		TestcaseEditor2Input input = new TestcaseEditor2Input(memento);
		// A null result tells the workbench that the input could not be recreated, so no editor is
		// restored for it.
		if (input.getRepositoryName() == null || input.getTestcaseName() == null)
			return null;
		return input;
	}
}
