/*
 * One machine gathers these records for a folder tree with getInfoWithChildren and sends them. The
 * receiver calls hasMatch on each to see whether its own copy at the same SimpleFilePath is
 * identical. A null checksum marks a folder.
 */
package com.dalvinia.filing;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Objects;

/**
 * A file's path, length and checksum (none for a folder), as taken on one machine; compared on
 * another with {@link #hasMatch()}.
 */
public class FileMetaInfo implements Serializable
{
  private static final long serialVersionUID = 1L;

  public final IFilePath _path;
  public final long _length;
  public final String _checksum;

  FileMetaInfo(IFilePath path, long length, String checksum)
  {
    _path = path;
    _length = length;
    _checksum = checksum;
  }

  /**
   * The information of {@code parent} and every file and folder below it that {@code filter}
   * accepts (all when null); nothing when it does not exist.
   */
  public static Collection<FileMetaInfo> getInfoWithChildren(SimpleFilePath parent, FileFilter filter,
      FileChecksumGenerator checksums) throws IOException
  {
    Collection<FileMetaInfo> infos = new ArrayList<FileMetaInfo>();
    collect(parent, filter, checksums, infos);
    return infos;
  }

  private static void collect(SimpleFilePath path, FileFilter filter, FileChecksumGenerator checksums,
      Collection<FileMetaInfo> infos) throws IOException
  {
    // Walks depth-first, adding each folder before its contents; the filter applies to children
    // only, so a rejected folder hides its whole subtree while the starting path is always
    // included.
    File file = path.getFile();
    if (!file.exists())
      return;
    if (file.isDirectory())
    {
      infos.add(new FileMetaInfo(path, 0, null));
      String[] names = file.list();
      // list returns null when the folder cannot be read; the folder is then recorded without
      // children.
      if (names != null)
        for (String name : names)
          if (filter == null || filter.accept(new File(file, name)))
            collect(new SimpleFilePath(path, name), filter, checksums, infos);
    }
    else
      infos.add(new FileMetaInfo(path, file.length(), checksums.getChecksum(file)));
  }

  /** Whether the file at this path here is the same: a folder for a folder, same length and checksum for a file. */
  public boolean hasMatch()
  {
    File local = _path.getFile();
    if (_checksum == null)
      return local.isDirectory();
    try
    {
      // The cheap length test comes first so that files of another size are never hashed; a read
      // error counts as no match.
      return local.isFile() && local.length() == _length
          && Objects.equals(_checksum, new FileChecksumGenerator().getChecksum(local));
    }
    catch (IOException e)
    {
      return false;
    }
  }
}
