/*
 * Turns the base names stored in SimpleFilePath back into local folders, reading system properties
 * on every call.
 */
package com.dalvinia.filing;

import java.io.File;

import com.webperfcenter.trainer.model.SystemProperties;

/**
 * The application's base folders, by name, so that paths under them mean the same folder on
 * every machine: the installation, its configuration folder and the user's preferences folder.
 */
public class SystemFileBase
{
  public static final SimpleFilePath INSTALL = new SimpleFilePath("install", "");
  public static final SimpleFilePath CONFIG = new SimpleFilePath("config", "");
  public static final SimpleFilePath PREFERENCES = new SimpleFilePath("preferences", "");

  /** The local folder of the named base. */
  static File resolve(String base)
  {
    switch (base)
    {
      case "config":
        return new File(SystemProperties.getConfigFile(""));
      case "preferences":
        return new File(SystemProperties.getPreferencesFileLocation());
      default:
        // Any name other than config and preferences, including install, maps here: to the
        // wpicore.home property, or to the working directory when that property is unset.
        return new File(System.getProperty("wpicore.home", System.getProperty("user.dir")));
    }
  }
}
