/*
 * Turns the model input into the viewer's rows, one per account usage, in the collection's
 * iteration order; the input must be a CloudAccountModel.
 */
package com.dalvinia.plugin.wpicore.widgets.engineassignment;

import org.eclipse.jface.viewers.IStructuredContentProvider;

/** Gives the account usages of a {@link CloudAccountModel} input. */
class CloudAccountContentProvider implements IStructuredContentProvider
{
   @Override
   public Object[] getElements(Object input)
   {
      return ((CloudAccountModel)input).getAccountUsage().toArray();
   }
}
