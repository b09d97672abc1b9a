/*
 * Gives a checkbox viewer each entry's check and grey state straight from the entry; every element
 * must be an AbstractEngineAssignmentSelection, or the cast fails.
 */
package com.dalvinia.plugin.wpicore.widgets.engineassignment;

import org.eclipse.jface.viewers.ICheckStateProvider;

/** Checks the entries that are enabled; greys those whose engine or account is missing. */
class AbstractEngineAssignmentCheckStateProvider implements ICheckStateProvider
{
   @Override
   public boolean isChecked(Object element)
   {
      return ((AbstractEngineAssignmentSelection)element).getEnabled();
   }

   @Override
   public boolean isGrayed(Object element)
   {
      // An entry can be checked and greyed at once: enabled, but with its engine or account
      // missing.
      return ((AbstractEngineAssignmentSelection)element).isMissing();
   }
}
