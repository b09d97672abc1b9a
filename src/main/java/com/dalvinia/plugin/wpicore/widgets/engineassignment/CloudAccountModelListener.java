/*
 * Given the model that changed, so one listener can serve several models.
 */
package com.dalvinia.plugin.wpicore.widgets.engineassignment;

/** Told when the list of accounts of a {@link CloudAccountModel} changes. */
public interface CloudAccountModelListener
{
   void accountListChanged(CloudAccountModel model);
}
