/*
 * Keeps a folder of upload files under the preferences base. It lists every file below that folder
 * recursively, copies new files in by name, reports name clashes and deletes entries. Every path
 * is built as a SimpleFilePath child of UPLOAD_BASE, so a file's name alone decides where its copy
 * lands.
 */
package com.dalvinia.filing;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collection;

/**
 * The files offered for file-upload fields: copies kept in the "upload" folder of the
 * preferences folder.
 */
public class UploadFileManager
{
  public static final SimpleFilePath UPLOAD_BASE = new SimpleFilePath(SystemFileBase.PREFERENCES, "upload");

  /** Every file in the upload folder and below it. */
  public static Collection<FilePath> getAvailableFiles()
  {
    Collection<FilePath> files = new ArrayList<FilePath>();
    collect(UPLOAD_BASE, files);
    return files;
  }

  private static void collect(SimpleFilePath folder, Collection<FilePath> files)
  {
    // list() returns null when the folder does not exist or cannot be read, so a missing upload
    // folder yields an empty collection.
    String[] names = folder.getFile().list();
    if (names == null)
      return;
    for (String name : names)
    {
      SimpleFilePath path = new SimpleFilePath(folder, name);
      if (path.getFile().isDirectory())
        collect(path, files);
      else
        files.add(path);
    }
  }

  /** Whether importing {@code file} would replace a file of the same name. */
  public static boolean willOverwriteOnImport(File file)
  {
    return new SimpleFilePath(UPLOAD_BASE, file.getName()).getFile().exists();
  }

  /** Copies {@code file} into the upload folder, replacing one of the same name. */
  public static FilePath addFile(File file) throws IOException
  {
    SimpleFilePath path = new SimpleFilePath(UPLOAD_BASE, file.getName());
    File target = path.getFile();
    // The upload folder may not exist yet on the first import, so mkdirs creates it along with any
    // missing parents.
    target.getParentFile().mkdirs();
    Files.copy(file.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
    return path;
  }

  public static void removeFile(FilePath path) throws IOException
  {
    Files.deleteIfExists(path.getFile().toPath());
  }
}
