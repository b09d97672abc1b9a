/*
 * Fixed locations under the install base: the utilities jar, its library and webdriver folders,
 * and the version file. Each is a SimpleFilePath resolved against SystemFileBase.INSTALL.
 */
package com.dalvinia.filing;

/**
 * Where the utilities the engines and agents run with are installed.
 */
public class UtilsClasspath
{
  public static final SimpleFilePath JAR_FILE = new SimpleFilePath(SystemFileBase.INSTALL, "utils.jar");
  public static final SimpleFilePath UTILS_LIB_FOLDER = new SimpleFilePath(SystemFileBase.INSTALL, "lib");
  public static final SimpleFilePath UTILS_WEBDRIVER_FOLDER = new SimpleFilePath(SystemFileBase.INSTALL, "webdriver");
  /** The file naming the installed engine version. */
  public static final SimpleFilePath VERSION_FILE = new SimpleFilePath(SystemFileBase.INSTALL, "version.txt");
}
