package com.dalvinia.repository.extended;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Serializable;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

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
 * A repository kept as a folder (".wptx") with one stored item per testcase, browser testcase,
 * dataset, load configuration and load-test result, plus its format version. A failure reading or
 * writing the folder is told to the {@link ExtendedRepositoryListener}s before it is thrown.
 */
public class ExtendedWptRepository extends WptRepository
{
  public static final String EXTENSION = ".wptx";
  private static final String FORMAT_KEY = "format";
  private static final String[] KINDS = { "testcase", "browsertestcase", "dataset", "profile", "result" };

  /** What was being done when a failure occurred. */
  public enum FailureOperation
  {
    READ, WRITE
  }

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

  /** Whether {@code file} names an extended repository: a ".wptx" name or an existing folder. */
  public static boolean isExtendedRepository(File file)
  {
    return file.getName().toLowerCase().endsWith(EXTENSION) || file.isDirectory();
  }

  /** The extended repository beside a .wpt file that an upgrade of it is saved to. */
  public static File getUpgradeFile(File wpt_file)
  {
    String name = wpt_file.getName();
    int dot = name.lastIndexOf('.');
    return new File(wpt_file.getAbsoluteFile().getParentFile(), (dot > 0 ? name.substring(0, dot) : name) + EXTENSION);
  }

  private SimpleFileItemStorage storage(File folder) throws IOException
  {
    try
    {
      return _storage_class.getConstructor(File.class).newInstance(folder);
    }
    catch (ReflectiveOperationException e)
    {
      throw new IOException("Cannot create the storage " + _storage_class.getName(), e);
    }
  }

  @Override
  public void open(File folder, OpenProgressListener listener) throws IOException, ClassNotFoundException
  {
    try
    {
      if (!folder.isDirectory())
        throw new FileNotFoundException(folder + " is not a repository folder");
      SimpleFileItemStorage storage = storage(folder);
      List<String> keys = storage.keys();
      if (!keys.contains(FORMAT_KEY))
        throw new StreamCorruptedException(folder + " holds no repository format");
      Object version = storage.read(FORMAT_KEY);
      if (!(version instanceof Integer) || (Integer) version > FORMAT_VERSION)
        throw new StreamCorruptedException(folder + " has an unknown format " + version);
      List<List<Object>> lists = new ArrayList<List<Object>>();
      int done = 0;
      for (String kind : KINDS)
      {
        List<Object> items = new ArrayList<Object>();
        for (int i = 0; keys.contains(kind + "." + i); i++)
        {
          items.add(storage.read(kind + "." + i));
          if (listener != null)
            listener.openBytesProgress(++done, keys.size());
        }
        lists.add(items);
      }
      setContent(cast(lists.get(0), HTTPTestCase.class), cast(lists.get(1), SteppedTestcase.class),
          cast(lists.get(2), DataSet.class), cast(lists.get(3), LoadProfile.class), cast(lists.get(4), LoadtestResult.class));
      setLastSavedFormatVersion((Integer) version);
      setSource(folder);
    }
    catch (IOException | ClassNotFoundException e)
    {
      fail(FailureOperation.READ);
      throw e;
    }
  }

  @Override
  public void save() throws IOException
  {
    File folder = getSource();
    try
    {
      if (folder == null)
        throw new IOException("The repository has no folder to save to");
      SimpleFileItemStorage storage = storage(folder);
      Set<String> written = new HashSet<String>();
      List<List<?>> lists = new ArrayList<List<?>>();
      lists.add(getTestcaseList());
      lists.add(getBrowserTestcaseList());
      lists.add(getDatasetList());
      lists.add(getProfileList());
      lists.add(getTestResultList());
      for (int k = 0; k < KINDS.length; k++)
      {
        List<?> items = new ArrayList<Object>(lists.get(k));
        for (int i = 0; i < items.size(); i++)
        {
          storage.write(KINDS[k] + "." + i, (Serializable) items.get(i));
          written.add(KINDS[k] + "." + i);
        }
      }
      storage.write(FORMAT_KEY, FORMAT_VERSION);
      written.add(FORMAT_KEY);
      for (String key : storage.keys())
        if (!written.contains(key))
          storage.delete(key);
      setLastSavedFormatVersion(FORMAT_VERSION);
    }
    catch (IOException | RuntimeException e)
    {
      fail(FailureOperation.WRITE);
      throw e;
    }
  }

  private void fail(FailureOperation operation)
  {
    for (RepositoryListener l : getRepositoryListeners())
      if (l instanceof ExtendedRepositoryListener)
        ((ExtendedRepositoryListener) l).failureOccurred(this, operation);
  }
}
