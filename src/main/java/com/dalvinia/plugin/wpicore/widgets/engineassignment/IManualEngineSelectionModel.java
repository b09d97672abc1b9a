/*
 * Holds the engines that can be picked by hand, each as a SingleEngineAssignmentSelection with an
 * enabled flag. The viewer reads them through getAllEngines. User ticks come in through
 * updateEngineCheckState, and configure writes the selection into a builder. Other changes reach
 * ModelChangedListeners, and dispose ends the model's life.
 */
package com.dalvinia.plugin.wpicore.widgets.engineassignment;

import com.webperfcenter.trainer.controller.engines.EngineConfiguration;
import com.webperfcenter.trainer.model.engines.EngineAssignmentConfigurationBuilder;

import java.util.List;

/** The engines offered for manual selection, with the ones checked for the test. */
public interface IManualEngineSelectionModel
{
   void addListener(ModelChangedListener listener);

   void removeListener(ModelChangedListener listener);

   void dispose();

   /** Registers the engines, each with the given enabled state */
   void addEngines(EngineConfiguration[] configs, boolean state);

   List<SingleEngineAssignmentSelection> getAllEngines();

   List<SingleEngineAssignmentSelection> getEnabledEngines();

   /**
    * Records a user's tick or untick for one engine; called by ManualEngineCheckStateListener
    * before the count listener is told.
    */
   void updateEngineCheckState(SingleEngineAssignmentSelection selection, boolean checked);

   void configure(EngineAssignmentConfigurationBuilder builder);
}
