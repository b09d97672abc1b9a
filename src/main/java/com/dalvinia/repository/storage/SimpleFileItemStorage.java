package com.dalvinia.repository.storage;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps items in a folder, one file per item ("key.item", the Java serialization of the item).
 */
public class SimpleFileItemStorage
{
  private static final String SUFFIX = ".item";

  private final File _folder;

  public SimpleFileItemStorage(File folder)
  {
    _folder = folder;
  }

  public void write(String key, Serializable item) throws IOException
  {
    if (!_folder.isDirectory() && !_folder.mkdirs())
      throw new IOException("Cannot create the repository folder " + _folder);
    try (ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(file(key)))))
    {
      out.writeObject(item);
    }
  }

  public Object read(String key) throws IOException, ClassNotFoundException
  {
    try (ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(new FileInputStream(file(key)))))
    {
      return in.readObject();
    }
  }

  /** The keys of the stored items. */
  public List<String> keys()
  {
    List<String> keys = new ArrayList<String>();
    String[] names = _folder.list();
    if (names != null)
      for (String name : names)
        if (name.endsWith(SUFFIX))
          keys.add(name.substring(0, name.length() - SUFFIX.length()));
    return keys;
  }

  public void delete(String key) throws IOException
  {
    File file = file(key);
    if (file.exists() && !file.delete())
      throw new IOException("Cannot delete " + file);
  }

  private File file(String key)
  {
    return new File(_folder, key + SUFFIX);
  }
}
