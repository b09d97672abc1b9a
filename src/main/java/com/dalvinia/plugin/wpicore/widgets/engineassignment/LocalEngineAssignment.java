/*
 * Represents the application's built-in engine as one selectable entry. It finds that engine's
 * configuration again on every call, so its name follows the current configuration. It turns the
 * enabled flag into a LocalEngineAssignmentRule.
 */
package com.dalvinia.plugin.wpicore.widgets.engineassignment;

import com.webperfcenter.trainer.controller.engines.EngineConfiguration;
import com.webperfcenter.trainer.controller.engines.EngineConfigurationManager;
import com.webperfcenter.trainer.controller.engines.LocalEngineConfiguration;
import com.webperfcenter.trainer.model.engines.EngineAssignmentConfigurationBuilder;
import com.webperfcenter.trainer.model.engines.LocalEngineAssignmentRule;
import com.webperfcenter.util.TextFactory;

/** Selection of the engine built into the application. */
class LocalEngineAssignment extends SingleEngineAssignmentSelection
{
   /** The configured local engine, or null when there is none */
   @Override
   public EngineConfiguration getConfiguration()
   {
      // Scans all configurations on each call; nothing is cached, so a local engine added or
      // removed later is seen at once.
      for (EngineConfiguration ec : EngineConfigurationManager.INSTANCE.getConfigurations())
      {
         // The first LocalEngineConfiguration found wins; any later ones are never returned.
         if ( ec instanceof LocalEngineConfiguration )
            return ec;
      }
      return null;
   }

   @Override
   public String getName()
   {
      EngineConfiguration ec = getConfiguration();
      // With no local engine configured, the name falls back to the translated "LocalEngine" text,
      // so the entry still has a label.
      return ec != null ? ec.getEngineName() : TextFactory.getText( "LocalEngine" );
   }

   @Override
   public void configure(EngineAssignmentConfigurationBuilder builder)
   {
      // Adds a rule whether or not the engine is enabled; the rule carries the flag.
      builder.addRule( new LocalEngineAssignmentRule( getEnabled() ) );
   }
}
