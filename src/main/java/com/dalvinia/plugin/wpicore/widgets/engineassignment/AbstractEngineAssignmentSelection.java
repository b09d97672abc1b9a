/*
 * Base of the checkable entries: subclasses supply the name, the missing test and the builder
 * rule, while the enabled flag is kept here.
 */
package com.dalvinia.plugin.wpicore.widgets.engineassignment;

import com.webperfcenter.trainer.model.engines.EngineAssignmentConfigurationBuilder;

/**
 * One checkable entry of an engine selection (an engine or a cloud account): its name, whether it
 * is enabled for the test, and the rule it contributes to the engine assignment.
 */
public abstract class AbstractEngineAssignmentSelection
{
   public abstract String getName();

   /** Whether the engine or account behind this entry is no longer known */
   public abstract boolean isMissing();

   /** Adds this entry's rule to the assignment being built */
   public abstract void configure(EngineAssignmentConfigurationBuilder builder);

   public boolean getEnabled()
   {
      return _enabled;
   }

   public void setEnabled(boolean enabled)
   {
      _enabled = enabled;
   }

   /**
    * False until setEnabled is called; the check state provider shows it as the check mark.
    */
   private boolean _enabled;
}
