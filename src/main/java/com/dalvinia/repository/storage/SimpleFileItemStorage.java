/*
 * Stores a map of keys to byte arrays as one zip archive and reads it back. write builds the whole
 * archive in a temporary file in the target's directory and only then moves it over the target, so
 * the target keeps its old contents if writing fails. read walks the entries, keeps only those
 * ending in the suffix, and strips the suffix to recover each key.
 */
package com.dalvinia.repository.storage;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Keeps items in one zip file, one entry per item ("key.item", the bytes of the item). Writes go
 * to a temporary file beside it, which then replaces it.
 */
public class SimpleFileItemStorage
{
  private static final String SUFFIX = ".item";

  private final File _file;

  public SimpleFileItemStorage(File file)
  {
    _file = file;
  }

  /** Stores the items (key to bytes) in place of everything stored before. */
  public void write(Map<String, byte[]> items) throws IOException
  {
    File parent = _file.getAbsoluteFile().getParentFile();
    parent.mkdirs();
    // The temporary file sits beside the target, so the later move stays within one directory.
    File temp = File.createTempFile(_file.getName(), ".tmp", parent);
    try
    {
      try (ZipOutputStream zip = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(temp))))
      {
        for (Map.Entry<String, byte[]> item : items.entrySet())
        {
          zip.putNextEntry(new ZipEntry(item.getKey() + SUFFIX));
          zip.write(item.getValue());
          zip.closeEntry();
        }
      }
      // The move runs only after the zip stream is closed, so every entry is complete before the
      // target is replaced.
      Files.move(temp.toPath(), _file.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
    finally
    {
      // After a successful move the temporary path no longer exists and this does nothing; after a
      // failure it removes the partial archive.
      temp.delete();
    }
  }

  /** The stored items, key to bytes. */
  public Map<String, byte[]> read() throws IOException
  {
    // LinkedHashMap keeps the keys in archive order.
    Map<String, byte[]> items = new LinkedHashMap<String, byte[]>();
    try (ZipInputStream zip = new ZipInputStream(new BufferedInputStream(new FileInputStream(_file))))
    {
      // Entries without the suffix are skipped; for example "a.b.item" gives key "a.b". A repeated
      // key keeps the later entry's bytes, and readAllBytes reads only the current entry.
      for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry())
        if (entry.getName().endsWith(SUFFIX))
          items.put(entry.getName().substring(0, entry.getName().length() - SUFFIX.length()), zip.readAllBytes());
    }
    return items;
  }
}
