/*
 * Names the commons.jar file directly under the installation base folder.
 */
package com.dalvinia.filing;

/**
 * Where the common library the engines and agents run with is installed.
 */
public class CommonsClasspath
{
  public static final SimpleFilePath JAR_FILE = new SimpleFilePath(SystemFileBase.INSTALL, "commons.jar");
}
