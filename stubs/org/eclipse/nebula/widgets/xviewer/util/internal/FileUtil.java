package org.eclipse.nebula.widgets.xviewer.util.internal;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.eclipse.nebula.widgets.xviewer.util.XViewerException;

/**
 * Small stand-in for the Nebula XViewer library, written from its callers: reads a whole text file.
 */
public class FileUtil
{
  public static String readFile(File file) throws XViewerException
  {
    try
    {
      return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
    catch (IOException e)
    {
      throw new XViewerException(e);
    }
  }
}
