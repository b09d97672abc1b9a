package com.dalvinia.repository;

import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectStreamException;
import java.io.StreamCorruptedException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.collections.ObservableList;

import com.dalvinia.repository.extended.ExtendedWptRepository;
import com.webperfcenter.util.Debug;
import com.webperfcenter.trainer.model.SystemProperties;

/**
 * The open repositories, in an observable list. Opens, creates, saves (through the save manager
 * when one is set), closes and reopens them; tells open progress listeners of each open.
 */
public class RepositoryManager
{
  private static final RepositoryManager INSTANCE = new RepositoryManager();
  public static final String DEFAULT_REPOSITORY = "MyRecordings";

  private final ObservableList<Repository> _repositories = new ObservableList<Repository>();
  private final List<OpenProgressListener> _open_listeners = new CopyOnWriteArrayList<OpenProgressListener>();
  private RepositorySaveManager _save_manager;

  public static RepositoryManager getInstance()
  {
    return INSTANCE;
  }

  /** The file name without its extension. */
  public static String getShortName(String file_name)
  {
    String name = new File(file_name).getName();
    int dot = name.lastIndexOf('.');
    return dot > 0 ? name.substring(0, dot) : name;
  }

  public ObservableList<Repository> getRepositoryList()
  {
    return _repositories;
  }

  public List<String> getRepositoryFilePaths()
  {
    List<String> paths = new ArrayList<String>();
    for (Repository repo : _repositories)
      paths.add(repo.getFilePath());
    return paths;
  }

  public String getDefaultRepositoryName()
  {
    return new File(SystemProperties.getPreferencesFileLocation(), DEFAULT_REPOSITORY + ".wpt").getAbsolutePath();
  }

  public String getDefaultExtendedRepositoryName()
  {
    return new File(SystemProperties.getPreferencesFileLocation(), DEFAULT_REPOSITORY + ExtendedWptRepository.EXTENSION)
        .getAbsolutePath();
  }

  /** The open repository whose file is {@code path}, or null. */
  public Repository getRepository(String path)
  {
    String absolute = new File(path).getAbsolutePath();
    for (Repository repo : _repositories)
      if (absolute.equals(repo.getFilePath()))
        return repo;
    return null;
  }

  public boolean isRepositoryOpen(String path)
  {
    return getRepository(path) != null;
  }

  public void initializeSaveManager(RepositorySaveManager save_manager)
  {
    _save_manager = save_manager;
  }

  public RepositorySaveManager getSaveManager()
  {
    return _save_manager;
  }

  public void addOpenProgressListener(OpenProgressListener listener)
  {
    _open_listeners.add(listener);
  }

  public void removeOpenProgressListener(OpenProgressListener listener)
  {
    _open_listeners.remove(listener);
  }

  /**
   * The repository of {@code path}: the open one, else the file read, else (no such file) a new
   * repository created there. Null when it cannot be read or created.
   */
  public Repository openRepository(String path)
  {
    Repository open = getRepository(path);
    if (open != null)
      return open;
    File file = new File(path).getAbsoluteFile();
    if (!file.exists())
      return openNewRepository(file);
    fileProgress(0, 1);
    try
    {
      return load(file);
    }
    catch (IOException e)
    {
      return null;
    }
    finally
    {
      fileProgress(1, 1);
    }
  }

  /** Opens the repository of {@code path} (or finds it open) and tells {@code listener} how it went. */
  public void openWptRepository(String path, OpenRepositoryListener listener)
  {
    fileProgress(0, 1);
    openOne(path, listener);
    fileProgress(1, 1);
  }

  private void openOne(String path, OpenRepositoryListener listener)
  {
    Repository open = getRepository(path);
    if (open != null)
    {
      listener.repositoryOpened(open);
      return;
    }
    File file = new File(path).getAbsoluteFile();
    if (!file.exists())
    {
      listener.repositoryOpenFailed(path, OpenRepositoryListener.REASON_NOT_FOUND);
      return;
    }
    try
    {
      listener.repositoryOpened(load(file));
    }
    catch (ObjectStreamException | EOFException e)
    {
      listener.repositoryOpenFailed(path, OpenRepositoryListener.REASON_CORRUPT);
    }
    catch (FileNotFoundException e)
    {
      listener.repositoryOpenFailed(path, OpenRepositoryListener.REASON_NOT_FOUND);
    }
    catch (IOException e)
    {
      listener.repositoryOpenFailed(path, OpenRepositoryListener.REASON_READ_ERROR);
    }
  }

  /** Opens each path in turn, telling progress listeners how many are done. */
  public void openAll(List<String> paths, OpenRepositoryListener listener)
  {
    for (int i = 0; i < paths.size(); i++)
    {
      fileProgress(i, paths.size());
      openOne(paths.get(i), listener);
    }
    fileProgress(paths.size(), paths.size());
  }

  /**
   * Reads the repository file and adds it to the open list. A class that cannot be found is
   * reported as a corrupt file.
   */
  private Repository load(File file) throws IOException
  {
    WptRepository repo = WptRepository.openExistingRepository(file);
    try
    {
      OpenProgressListener bytes = new OpenProgressListener()
      {
        public void fileProgress(int files_completed, int total_files)
        {
        }

        public void openBytesProgress(int bytes_read, long total_bytes)
        {
          for (OpenProgressListener l : _open_listeners)
            l.openBytesProgress(bytes_read, total_bytes);
        }

        public void fileError(Repository r, IOException exception)
        {
        }
      };
      repo.open(file, bytes);
    }
    catch (IOException e)
    {
      fileError(repo, e);
      throw e;
    }
    catch (ClassNotFoundException | RuntimeException e)
    {
      StreamCorruptedException corrupt = new StreamCorruptedException(file + ": " + e);
      fileError(repo, corrupt);
      throw corrupt;
    }
    _repositories.add(repo);
    return repo;
  }

  /** Creates an empty repository at {@code file} (extended for a ".wptx" name), saves and opens it. */
  public Repository openNewRepository(File file)
  {
    WptRepository repo = ExtendedWptRepository.isExtendedRepository(file) ? new ExtendedWptRepository(file)
        : new WptRepository(file);
    try
    {
      repo.save();
    }
    catch (IOException e)
    {
      fileError(repo, e);
      return null;
    }
    _repositories.add(repo);
    return repo;
  }

  public void saveWptRepository(WptRepository repo)
  {
    saveWptRepository(repo, repo.getSource());
  }

  /** Saves the repository to the destination, which becomes its file (save as). */
  public void saveWptRepository(WptRepository repo, File destination)
  {
    save(RepositorySaveOperation.createSaveOperation(repo, destination, saved -> saved.setSource(destination), null));
  }

  /** Saves the repository, then closes it; one that cannot be written is closed at once. */
  public void closeWptRepository(WptRepository repo)
  {
    if (repo.isWriteEnabled())
      save(RepositorySaveOperation.createSaveOperation(repo, null, new CloseRepositoryOperation(), null));
    else
      closeWithoutSave(repo);
  }

  public void closeWithoutSave(Repository repo)
  {
    repo.setClosed();
    _repositories.remove(repo);
  }

  /** Tells the list's observers that the repository's state (such as read-only) changed. */
  public void notifyRepositoryStateChanged(Repository repo)
  {
    int index = _repositories.indexOf(repo);
    if (index >= 0)
      _repositories.set(index, repo);
  }

  /**
   * Closes every repository, first saving those that are writable and saved on shutdown (through
   * the save manager's close-all when one is set). Without a save manager, a save that fails is
   * thrown and the repositories not yet closed stay open.
   */
  public void close()
  {
    ConcurrentLinkedQueue<RepositorySaveOperation> saves = new ConcurrentLinkedQueue<RepositorySaveOperation>();
    for (Repository repo : new ArrayList<Repository>(_repositories))
      if (repo.isWriteEnabled() && repo.isSaveOnShutdownClose())
        saves.add(RepositorySaveOperation.createSaveOperation(repo, null, new CloseRepositoryOperation(), null));
    if (_save_manager != null && !saves.isEmpty())
      _save_manager.closeAll(saves);
    else
      for (RepositorySaveOperation save : saves)
        saveNow(save);
    for (Repository repo : new ArrayList<Repository>(_repositories))
      closeWithoutSave(repo);
  }

  private void save(RepositorySaveOperation operation)
  {
    if (_save_manager != null)
      _save_manager.scheduleSave(operation);
    else
      saveNow(operation);
  }

  private static void saveNow(RepositorySaveOperation operation)
  {
    try
    {
      operation.performSave();
      operation.notifyRepositorySaved();
    }
    catch (IOException e)
    {
      Debug.log.out("RepositoryManager: save of " + operation.getDestination() + " failed", e);
      throw new UncheckedIOException(e);
    }
  }

  private void fileProgress(int done, int total)
  {
    for (OpenProgressListener l : _open_listeners)
      l.fileProgress(done, total);
  }

  private void fileError(Repository repo, IOException e)
  {
    for (OpenProgressListener l : _open_listeners)
      l.fileError(repo, e);
  }
}
