/*
 * Labels selection entries by their name; anything else falls back to LabelProvider's default, the
 * element's toString or an empty string for null.
 */
package com.dalvinia.plugin.wpicore.widgets.engineassignment;

import org.eclipse.jface.viewers.LabelProvider;

/** Labels an engine selection entry with its name. */
class EngineAssignmentElementNameLabelProvider extends LabelProvider
{
   @Override
   public String getText(Object element)
   {
      if ( element instanceof AbstractEngineAssignmentSelection )
         return ((AbstractEngineAssignmentSelection)element).getName();
      return super.getText( element );
   }
}
