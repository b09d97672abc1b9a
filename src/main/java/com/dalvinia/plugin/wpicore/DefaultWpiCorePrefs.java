package com.dalvinia.plugin.wpicore;

import org.eclipse.core.runtime.Preferences;
import org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer;
import org.eclipse.core.runtime.preferences.DefaultScope;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.IScopeContext;

/**
 * Class used to initialize default preference values for the wpicore plugin.
 * 
 */
public class DefaultWpiCorePrefs extends AbstractPreferenceInitializer
{


   /**
    * Sets defaults only; values the user has stored still take precedence.
    */
   public void initializeDefaultPreferences()
   {
      WpiCore wpicore = WpiCore.getDefault();
      Preferences prefs = wpicore.getPluginPreferences();

      prefs.setDefault("renderingContentViewer",
         "com.dalvinia.coreole.renderingContentViewer");

      prefs.setDefault("reportViewer", "com.dalvinia.coreole.reportViewer");

      initializeHelpPreferences();
   }


   /**
    * Sets the default help preferences of the Eclipse help plugin.
    */
   private void initializeHelpPreferences()
   {
      // Writes to the default scope of the help plugin, so user-level help settings still override
      // these.
      IScopeContext scope = new DefaultScope();
      IEclipsePreferences pref = scope.getNode("org.eclipse.help.base");
      // Skips silently when the node cannot be obtained.
      if(pref == null)
         return;

      // Assign "always_external_browser" to true.
      pref.putBoolean("always_external_browser", true);

      // Assign "dialog_infopop" to true.
      pref.putBoolean("dialog_infopop", true);
   }
}
