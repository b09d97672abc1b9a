package org.eclipse.nebula.widgets.xviewer.util.internal;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Small stand-in for the Nebula XViewer library, written from its callers: lists a folder's matching file names and writes text files.
 */
public class XViewerLib
{
  /** The sorted names in {@code dir} accepted by {@code filter}, with or without their extension. */
  public static List<String> readListFromDir(File dir, FilenameFilter filter, boolean keep_extension)
  {
    List<String> names = new ArrayList<String>();
    String[] found = dir.list(filter);
    if (found == null)
      return names;
    Arrays.sort(found);
    for (String name : found)
      names.add(keep_extension || name.lastIndexOf('.') < 0 ? name : name.substring(0, name.lastIndexOf('.')));
    return names;
  }

  public static void writeStringToFile(String text, File file) throws IOException
  {
    Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
  }
}
