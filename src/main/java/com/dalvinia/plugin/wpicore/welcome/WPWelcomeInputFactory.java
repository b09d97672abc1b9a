/*
 * Builds a welcome editor input from the memento the workbench saved, so the restored input reads
 * its state back from it.
 */
package com.dalvinia.plugin.wpicore.welcome;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.ui.IElementFactory;
import org.eclipse.ui.IMemento;

/**
 * Recreates the welcome editor's input when the workbench restores the editors left open.
 */
public class WPWelcomeInputFactory implements IElementFactory
{
   public IAdaptable createElement(IMemento memento)
   {
      return new WPWelcomeInput(memento);
   }
}
