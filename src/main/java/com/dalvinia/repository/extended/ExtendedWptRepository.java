/*
 * Stores a repository as a map of named byte arrays, written and read through a
 * SimpleFileItemStorage made for the file: "format" holds the version and keys such as
 * "testcase.0" or "result.3" hold one serialized item each. save numbers every item by its list
 * and position, then serializes each with every other repository item in its object graph replaced
 * by an ItemReference to that item's key. open reads the keys back in the same order and replaces
 * each reference with the item read for its key, caching items by key so that a shared item comes
 * back as one object. Any failure in open or save is passed to fail, which tells extended
 * listeners, before it is rethrown.
 */
package com.dalvinia.repository.extended;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcase;
import com.dalvinia.repository.OpenProgressListener;
import com.dalvinia.repository.RepositoryListener;
import com.dalvinia.repository.WptRepository;
import com.dalvinia.repository.storage.SimpleFileItemStorage;
import com.webperfcenter.param.DataSet;
import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.trainer.model.LoadProfile;

/**
 * A repository kept in one ".wptx" file (see {@link SimpleFileItemStorage}) with one stored item per
 * testcase, browser testcase, dataset, load configuration and load-test result, plus its format
 * version. An item that refers to another item (a profile entry to its testcase, a result to its
 * profile) stores a reference to it, so the two come back as the same object. A failure reading or
 * writing the file is told to the {@link ExtendedRepositoryListener}s before it is thrown.
 */
public class ExtendedWptRepository extends WptRepository
{
  public static final String EXTENSION = ".wptx";
  private static final String FORMAT_KEY = "format";
  /**
   * The position of each kind matches the order of setContent's parameters and of the lists built
   * in save.
   */
  private static final String[] KINDS = { "testcase", "browsertestcase", "dataset", "profile", "result" };

  /** What was being done when a failure occurred. */
  public enum FailureOperation
  {
    READ, WRITE
  }

  /**
   * The storage class must have a public constructor taking a File; storage calls it by reflection
   * for each read and write.
   */
  private final Class<? extends SimpleFileItemStorage> _storage_class;

  public ExtendedWptRepository(Class<? extends SimpleFileItemStorage> storage_class)
  {
    _storage_class = storage_class;
  }

  public ExtendedWptRepository(File source)
  {
    this(SimpleFileItemStorage.class);
    setSource(source);
  }

  /** Whether {@code file} names an extended repository: a ".wptx" name. */
  public static boolean isExtendedRepository(File file)
  {
    // The check ignores case, so "Old.WPTX" counts as extended while "old.wpt" does not.
    return file.getName().toLowerCase().endsWith(EXTENSION);
  }

  /** The extended repository beside a .wpt file that an upgrade of it is saved to. */
  public static File getUpgradeFile(File wpt_file)
  {
    String name = wpt_file.getName();
    int dot = name.lastIndexOf('.');
    // "/data/run.wpt" gives "/data/run.wptx"; a name without a dot, such as "run", gives
    // "run.wptx".
    return new File(wpt_file.getAbsoluteFile().getParentFile(), (dot > 0 ? name.substring(0, dot) : name) + EXTENSION);
  }

  private SimpleFileItemStorage storage(File file) throws IOException
  {
    try
    {
      return _storage_class.getConstructor(File.class).newInstance(file);
    }
    catch (ReflectiveOperationException e)
    {
      throw new IOException("Cannot create the storage " + _storage_class.getName(), e);
    }
  }

  @Override
  public void open(File file, OpenProgressListener listener) throws IOException, ClassNotFoundException
  {
    try
    {
      // A missing file or a folder is reported as not found, which RepositoryManager reports as
      // REASON_NOT_FOUND.
      if (!file.isFile())
        throw new FileNotFoundException(file + " is not a repository file");
      Map<String, byte[]> stored = storage(file).read();
      if (!stored.containsKey(FORMAT_KEY))
        throw new StreamCorruptedException(file + " holds no repository format");
      // Holds every item read so far by key, shared by all item calls of this open so a referenced
      // item is read only once.
      Map<String, Object> items = new HashMap<String, Object>();
      Object version = item(FORMAT_KEY, stored, items);
      // The version must deserialize to an Integer not above FORMAT_VERSION; older versions are
      // accepted and kept as the last saved format.
      if (!(version instanceof Integer) || (Integer) version > FORMAT_VERSION)
        throw new StreamCorruptedException(file + " has an unknown format " + version);
      List<List<Object>> lists = new ArrayList<List<Object>>();
      int done = 0;
      for (String kind : KINDS)
      {
        List<Object> kind_items = new ArrayList<Object>();
        // Each kind is read from index 0 up to the first index with no key, so a missing index
        // ends that kind's list.
        for (int i = 0; stored.containsKey(kind + "." + i); i++)
        {
          kind_items.add(item(kind + "." + i, stored, items));
          if (listener != null)
            listener.openBytesProgress(++done, stored.size());
        }
        lists.add(kind_items);
      }
      // The same type checks as for the plain format apply, so a wrongly typed item makes the file
      // corrupt.
      setContent(cast(lists.get(0), HTTPTestCase.class), cast(lists.get(1), SteppedTestcase.class),
          cast(lists.get(2), DataSet.class), cast(lists.get(3), LoadProfile.class), cast(lists.get(4), LoadtestResult.class));
      setLastSavedFormatVersion((Integer) version);
      setSource(file);
    }
    catch (IOException | ClassNotFoundException e)
    {
      // Listeners hear of the failure before it reaches the caller; the repository's content and
      // file are left as they were.
      fail(FailureOperation.READ);
      throw e;
    }
  }

  /** The item stored under {@code key}, read once; the items it refers to are read with it. */
  private static Object item(String key, final Map<String, byte[]> stored, final Map<String, Object> items)
      throws IOException, ClassNotFoundException
  {
    // An item already read, either directly or as the target of a reference, is returned as that
    // same object.
    if (items.containsKey(key))
      return items.get(key);
    if (!stored.containsKey(key))
      throw new StreamCorruptedException("The repository holds no item " + key);
    try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(stored.get(key)))
    {
      {
        // Object resolution can only be enabled from a subclass, hence the instance initializer of
        // this anonymous stream.
        enableResolveObject(true);
      }

      @Override
      protected Object resolveObject(Object o) throws IOException
      {
        try
        {
          // A reference is replaced by the item under its key, reading it now if it has not been
          // read yet.
          return o instanceof ItemReference ? item(((ItemReference) o)._key, stored, items) : o;
        }
        catch (ClassNotFoundException e)
        {
          // resolveObject may only throw IOException, so a missing class travels wrapped in one.
          throw new IOException(e);
        }
      }
    })
    {
      Object item = in.readObject();
      // Cached under its key so that later references to this item resolve to the same object.
      items.put(key, item);
      return item;
    }
  }

  @Override
  public void save() throws IOException
  {
    File file = getSource();
    try
    {
      if (file == null)
        throw new IOException("The repository has no file to save to");
      List<List<?>> lists = new ArrayList<List<?>>();
      lists.add(getTestcaseList());
      lists.add(getBrowserTestcaseList());
      lists.add(getDatasetList());
      lists.add(getProfileList());
      lists.add(getTestResultList());
      // Keyed by identity, so two equal but distinct items each get their own key and the stored
      // references point at the right one.
      Map<Object, String> keys = new IdentityHashMap<Object, String>();
      for (int k = 0; k < KINDS.length; k++)
        for (int i = 0; i < lists.get(k).size(); i++)
          keys.put(lists.get(k).get(i), KINDS[k] + "." + i);
      Map<String, byte[]> stored = new LinkedHashMap<String, byte[]>();
      // The format entry is written first and goes through the same serialization as the items.
      stored.put(FORMAT_KEY, bytes(FORMAT_VERSION, keys));
      for (Map.Entry<Object, String> item : keys.entrySet())
        stored.put(item.getValue(), bytes(item.getKey(), keys));
      // The storage is given the whole map at once, with no temporary file or move as in the plain
      // format.
      storage(file).write(stored);
      setLastSavedFormatVersion(FORMAT_VERSION);
    }
    catch (IOException | RuntimeException e)
    {
      // Runtime failures are reported as well as I/O errors, then rethrown unchanged.
      fail(FailureOperation.WRITE);
      throw e;
    }
  }

  /** The serialization of {@code item}, with the other items it refers to as references. */
  private static byte[] bytes(final Object item, final Map<Object, String> keys) throws IOException
  {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (ObjectOutputStream out = new ObjectOutputStream(bytes)
    {
      {
        // Object replacement can only be enabled from a subclass, hence the instance initializer.
        enableReplaceObject(true);
      }

      @Override
      protected Object replaceObject(Object o)
      {
        // replaceObject is also called for the item being written, which must be serialized in
        // full rather than as a reference to itself.
        return o != item && keys.containsKey(o) ? new ItemReference(keys.get(o)) : o;
      }
    })
    {
      out.writeObject(item);
    }
    return bytes.toByteArray();
  }

  /** Stands, in a stored item, for another item of the repository. */
  private static class ItemReference implements Serializable
  {
    private static final long serialVersionUID = 1L;

    /**
     * The storage key of the referenced item, such as "testcase.0".
     */
    private final String _key;

    ItemReference(String key)
    {
      _key = key;
    }
  }

  private void fail(FailureOperation operation)
  {
    // Only listeners that implement ExtendedRepositoryListener are told; all others are skipped.
    for (RepositoryListener l : getRepositoryListeners())
      if (l instanceof ExtendedRepositoryListener)
        ((ExtendedRepositoryListener) l).failureOccurred(this, operation);
  }
}
