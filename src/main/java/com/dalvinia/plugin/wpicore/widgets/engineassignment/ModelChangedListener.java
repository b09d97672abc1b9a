/*
 * Callback carrying the model that changed in a way the viewer did not cause.
 */
package com.dalvinia.plugin.wpicore.widgets.engineassignment;

/** Told when an {@link IManualEngineSelectionModel} changes other than through the viewer's own check changes. */
public interface ModelChangedListener
{
   void modelBackgroundChanged(IManualEngineSelectionModel model);
}
