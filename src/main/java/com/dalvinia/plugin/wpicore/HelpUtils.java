/*
 * Opens pages from the help plugin's Content folder in the workbench help system, either by topic
 * number or by file path, and counts each opening in the usage session log.
 */
package com.dalvinia.plugin.wpicore;

import com.dalvinia.util.usage.SessionLog;
import com.dalvinia.util.usage.UsageLoggingManager;

import org.eclipse.ui.PlatformUI;

/**
 * 
 * Facilitates providing access to HTML help pages
 * 
 */
public class HelpUtils
{
   public static final int ID_REPOSITORIES = 1;
   public static final int ID_OSX          = 2;   

   /**
    * @param topic_id - one of the ID_ constants in this class
    */
   public static void showHelp(int topic_id)
   {
      // Valid ids run from 1 to PAGE_NAMES.length - 1, currently 1 and 2; index 0 holds null and
      // is excluded.
      if(topic_id < 1 || topic_id > PAGE_NAMES.length - 1)
         throw new IllegalArgumentException(
            "topic_id must be one of the ID constants from this class");
      showHelp(PAGE_NAMES[topic_id]);
   }


   public static void showHelp(String file_path)
   {
      final String internal_help =
         '/' + WpiCore.WPI_HELP_PLUGIN_ID + "/Content/" + file_path;
      // Runs on the workbench display via asyncExec, so the call returns at once from any thread.
      // The usage count is incremented only when the runnable actually runs.
      PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable()
      {
         public void run()
         {
            UsageLoggingManager.getInstance().getSessionLog().incrementFeatureCount(
               SessionLog.FEATURE_REPORTHELP);
            PlatformUI.getWorkbench().getHelpSystem().displayHelpResource(
               internal_help);
         }
      });
   }

   private static final String[] PAGE_NAMES = {
      null /* (0) */,
      "Repositories.html" /* (1) ID_REPOSITORIES */,
      "OSX.htm" /* (2) ID_OSX */
   };
}
