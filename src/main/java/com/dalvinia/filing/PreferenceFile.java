/*
 * Decides on each call whether the user's copy or the installed copy is current by checking the
 * destination on disk, so writing or deleting the destination changes getSource without any other
 * state. The installed copy is found by mapping the destination's place under the preferences
 * folder onto the config folder.
 */
package com.dalvinia.filing;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;

import com.webperfcenter.trainer.model.SystemProperties;

/**
 * A settings file the user may change (the destination, under the preferences folder) that may
 * also be installed with the program (the same relative name under the config folder). It is read
 * from the user's copy when there is one, else from the installed one.
 */
public class PreferenceFile
{
  private final File _destination;

  public PreferenceFile(File destination)
  {
    _destination = destination;
  }

  /** The user's copy. */
  public File getDestination()
  {
    return _destination;
  }

  /** Where the current content is read from: the user's copy, the installed file, or null. */
  public URL getSource()
  {
    return _destination.isFile() ? toURL(_destination) : getInstalledSource();
  }

  /** The file installed with the program under the same name, or null. */
  public URL getInstalledSource()
  {
    File prefs = new File(SystemProperties.getPreferencesFileLocation()).getAbsoluteFile();
    File dest = _destination.getAbsoluteFile();
    // Path.startsWith compares whole components, so a sibling folder with a longer name does not
    // count. Prefs /u/prefs and destination /u/prefs/charts/a.xml give charts/a.xml, while a
    // destination elsewhere uses just a.xml.
    String relative = dest.toPath().startsWith(prefs.toPath()) ? prefs.toPath().relativize(dest.toPath()).toString()
        : dest.getName();
    File installed = new File(SystemProperties.getConfigFile(relative));
    return installed.isFile() ? toURL(installed) : null;
  }

  /** Whether the content is read from the user's copy. */
  public boolean isDestinationCurrentSource()
  {
    return _destination.isFile();
  }

  /** Whether deleting the user's copy removes the file (there is no installed one to fall back to). */
  public boolean isRemovable()
  {
    return getInstalledSource() == null;
  }

  public void deleteDestination()
  {
    // Once the file is gone, getSource falls back to the installed copy.
    _destination.delete();
  }

  /** Writes the user's copy, creating its folder. */
  public OutputStream openDestination() throws IOException
  {
    File parent = _destination.getAbsoluteFile().getParentFile();
    // The absolute form gives even a bare file name a parent folder; an existing file is truncated
    // by the stream.
    if (!parent.isDirectory() && !parent.mkdirs())
      throw new IOException("Cannot create " + parent);
    return new FileOutputStream(_destination);
  }

  private static URL toURL(File file)
  {
    try
    {
      return file.toURI().toURL();
    }
    catch (MalformedURLException e)
    {
      throw new IllegalStateException(e);
    }
  }
}
