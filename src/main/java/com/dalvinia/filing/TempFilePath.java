/*
 * Creates a uniquely named, empty file with the given prefix and a ".tmp" suffix in the system
 * temporary folder, and marks it for deletion when the JVM exits.
 */
package com.dalvinia.filing;

import java.io.File;
import java.io.IOException;

/**
 * A new, empty temporary file.
 */
public class TempFilePath extends FilePath
{
  private static final long serialVersionUID = 1L;

  private final File _file;

  public TempFilePath(String prefix) throws IOException
  {
    _file = File.createTempFile(prefix, ".tmp");
    _file.deleteOnExit();
  }

  @Override
  public File getFile()
  {
    return _file;
  }
}
