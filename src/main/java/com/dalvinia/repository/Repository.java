/*
 * Holds one repository file's content in five copy-on-write lists and notifies registered
 * listeners whenever an item is really added or removed. All adds and removes go through the
 * private add and remove helpers. These ignore an item already present or absent, so listeners
 * never hear of changes that did nothing. HTTP testcases, datasets and load profiles get a free
 * name before being added, and an added profile is rebound to this repository's testcases. The
 * repository also tracks its source file, a read-only flag, a closed flag set from within the
 * package, and the save-on-shutdown-close flag.
 */
package com.dalvinia.repository;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.realbrowsers.model.testcase.ITestcase;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcase;
import com.dalvinia.util.NameManager;
import com.webperfcenter.param.DataSet;
import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.trainer.model.LoadProfile;
import com.webperfcenter.trainer.model.LoadProfileEntry;

/**
 * A repository file's content: testcases (with their replays), browser testcases, datasets, load
 * configurations and load-test results. Testcase, dataset and load configuration names are unique
 * within the repository: an added item whose name is taken is renamed. Listeners hear of every
 * item added or removed. How the content is stored is up to the subclass.
 */
public abstract class Repository
{
  /**
   * Copy-on-write lists let callers iterate while items are added or removed, with each iteration
   * seeing a snapshot.
   */
  protected final List<HTTPTestCase> _testcases = new CopyOnWriteArrayList<HTTPTestCase>();
  protected final List<SteppedTestcase> _browser_testcases = new CopyOnWriteArrayList<SteppedTestcase>();
  protected final List<DataSet> _datasets = new CopyOnWriteArrayList<DataSet>();
  protected final List<LoadProfile> _profiles = new CopyOnWriteArrayList<LoadProfile>();
  protected final List<LoadtestResult> _results = new CopyOnWriteArrayList<LoadtestResult>();

  private final List<RepositoryListener> _listeners = new CopyOnWriteArrayList<RepositoryListener>();
  private File _source;
  private boolean _read_only;
  private boolean _closed;
  private boolean _save_on_shutdown_close = true;

  /** Writes the content to the repository's file. */
  public abstract void save() throws IOException;

  public File getSource()
  {
    return _source;
  }

  public void setSource(File source)
  {
    _source = source;
  }

  /** The absolute path of the repository's file, or null when it has none. */
  public String getFilePath()
  {
    return _source == null ? null : _source.getAbsolutePath();
  }

  /** The file name without its extension. */
  public String getShortName()
  {
    // A repository with no file has the empty short name, which toString also returns.
    return _source == null ? "" : RepositoryManager.getShortName(_source.getName());
  }

  @Override
  public String toString()
  {
    return getShortName();
  }

  /** Open, not marked read-only, and its file (when it exists) writable. */
  public boolean isWriteEnabled()
  {
    // A repository whose file does not exist yet counts as writable, since only an existing file's
    // write permission is checked.
    return !_closed && !_read_only && (_source == null || !_source.exists() || _source.canWrite());
  }

  public void setReadOnly(boolean read_only)
  {
    _read_only = read_only;
  }

  public boolean isClosed()
  {
    return _closed;
  }

  /**
   * Package-private, so only code in this package can mark a repository closed, and nothing here
   * reopens it.
   */
  void setClosed()
  {
    _closed = true;
  }

  public boolean isSaveOnShutdownClose()
  {
    return _save_on_shutdown_close;
  }

  public void setSaveOnShutdownClose(boolean save)
  {
    _save_on_shutdown_close = save;
  }

  public void addRepositoryListener(RepositoryListener listener)
  {
    // A listener registered twice is kept once, so it hears each change once.
    if (!_listeners.contains(listener))
      _listeners.add(listener);
  }

  public void removeRepositoryListener(RepositoryListener listener)
  {
    _listeners.remove(listener);
  }

  protected List<RepositoryListener> getRepositoryListeners()
  {
    return _listeners;
  }

  public List<HTTPTestCase> getTestcaseList()
  {
    return new ArrayList<HTTPTestCase>(_testcases); // a copy: callers filter it
  }

  public List<SteppedTestcase> getBrowserTestcaseList()
  {
    // Unlike getTestcaseList, these return the live lists. Changing them directly bypasses
    // renaming and listener notification.
    return _browser_testcases;
  }

  public List<DataSet> getDatasetList()
  {
    return _datasets;
  }

  public List<LoadProfile> getProfileList()
  {
    return _profiles;
  }

  public List<LoadtestResult> getTestResultList()
  {
    return _results;
  }

  public HTTPTestCase getTestCase(String name)
  {
    // Lookups compare names exactly and return the first match, or null.
    for (HTTPTestCase testcase : _testcases)
      if (testcase.getName().equals(name))
        return testcase;
    return null;
  }

  public SteppedTestcase getBrowserTestcase(String name)
  {
    for (SteppedTestcase testcase : _browser_testcases)
      if (testcase.getName().equals(name))
        return testcase;
    return null;
  }

  public DataSet getDataset(String name)
  {
    for (DataSet dataset : _datasets)
      if (dataset.getName().equals(name))
        return dataset;
    return null;
  }

  public LoadProfile getLoadtest(String name)
  {
    for (LoadProfile profile : _profiles)
      if (profile.getName().equals(name))
        return profile;
    return null;
  }

  public LoadtestResult getTestResult(String name)
  {
    for (LoadtestResult result : _results)
      if (result.getName().equals(name))
        return result;
    return null;
  }

  /** Adds an HTTP testcase, renamed if its name is taken, or a browser testcase. */
  public void addTestcase(ITestcase testcase)
  {
    if (testcase instanceof SteppedTestcase)
    {
      addBrowserTestcase((SteppedTestcase)testcase);
      return;
    }
    HTTPTestCase http = (HTTPTestCase)testcase;
    // The name is checked against every HTTP testcase already held; browser testcases are added
    // under their own name without a check.
    List<String> names = new ArrayList<String>();
    for (HTTPTestCase other : _testcases)
      names.add(other.getName());
    http.setName(NameManager.synthesizeName(http.getName(), names));
    add(_testcases, http);
  }

  /** Removes an HTTP or browser testcase. */
  public void removeTestcase(ITestcase testcase)
  {
    if (testcase instanceof SteppedTestcase)
      removeBrowserTestcase((SteppedTestcase)testcase);
    else
      remove(_testcases, (HTTPTestCase)testcase);
  }

  public void addBrowserTestcase(SteppedTestcase testcase)
  {
    add(_browser_testcases, testcase);
  }

  public void removeBrowserTestcase(SteppedTestcase testcase)
  {
    remove(_browser_testcases, testcase);
  }

  public void addDataset(DataSet dataset)
  {
    List<String> names = new ArrayList<String>();
    for (DataSet other : _datasets)
      names.add(other.getName());
    dataset.setName(NameManager.synthesizeName(dataset.getName(), names));
    add(_datasets, dataset);
  }

  public void removeDataset(DataSet dataset)
  {
    remove(_datasets, dataset);
  }

  public void addProfile(LoadProfile profile)
  {
    List<String> names = new ArrayList<String>();
    for (LoadProfile other : _profiles)
      names.add(other.getName());
    profile.setName(NameManager.synthesizeName(profile.getName(), names));
    // a profile copied from elsewhere runs this repository's testcases of the same names
    for (LoadProfileEntry entry : profile.getEntries())
    {
      // The entry's current testcase decides which list is searched: a browser entry is matched
      // among browser testcases, and any other among HTTP testcases, both by the entry's name.
      // With no match, the entry keeps its testcase.
      ITestcase own = entry.getITestcase() instanceof SteppedTestcase ? getBrowserTestcase(entry.getName()) : getTestCase(entry.getName());
      if (own != null)
        entry.setITestcase(own);
    }
    add(_profiles, profile);
  }

  public void removeProfile(LoadProfile profile)
  {
    remove(_profiles, profile);
  }

  public void addLoadtestResult(LoadtestResult result)
  {
    // Results are added without renaming, so two results may share a name, and getTestResult then
    // returns the first.
    add(_results, result);
  }

  public void removeLoadtestResult(LoadtestResult result)
  {
    remove(_results, result);
  }

  private <T> void add(List<T> list, T item)
  {
    // contains compares with equals, so an equal item already in the list is not added again and
    // no listener is told.
    if (list.contains(item))
      return;
    list.add(item);
    for (RepositoryListener l : _listeners)
      l.itemAdded(this, item);
  }

  private <T> void remove(List<T> list, T item)
  {
    // Listeners hear of a removal only when the list actually held the item.
    if (!list.remove(item))
      return;
    for (RepositoryListener l : _listeners)
      l.itemRemoved(this, item);
  }
}
