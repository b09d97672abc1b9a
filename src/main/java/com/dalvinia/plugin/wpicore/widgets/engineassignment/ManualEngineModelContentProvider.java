/*
 * Turns a manual engine model, given as viewer input, into its full list of engines as rows.
 */
package com.dalvinia.plugin.wpicore.widgets.engineassignment;

import org.eclipse.jface.viewers.IStructuredContentProvider;

/** Gives the engines of an {@link IManualEngineSelectionModel} input. */
class ManualEngineModelContentProvider implements IStructuredContentProvider
{
   @Override
   public Object[] getElements(Object input)
   {
      // Any other input type throws ClassCastException.
      return ((IManualEngineSelectionModel)input).getAllEngines().toArray();
   }
}
