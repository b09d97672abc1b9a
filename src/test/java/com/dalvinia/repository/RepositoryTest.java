/*
 * Tests repository handling through the RepositoryManager singleton and the repository classes:
 * open, save, close and reopen cycles; failure reasons; name clashes; listener events; references
 * kept by cloned load profiles; the extended format; background savers; and an editor that closes
 * with its repository. The singleton is shared by all tests, so closeAll closes every open
 * repository without saving and clears the save manager after each test. Files live in a per-test
 * temporary folder. Helpers fill and assertContent write and check the same two items, one
 * testcase and one dataset, so any round trip can be checked the same way.
 */
package com.dalvinia.repository;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorSite;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.mockito.Mockito;

import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.plugin.wpicore.editors.BaseRepositoryEditor;
import com.dalvinia.plugin.wpicore.editors.BaseRepositoryInput;
import com.dalvinia.repository.extended.ExtendedRepositoryListener;
import com.dalvinia.repository.extended.ExtendedWptRepository;
import com.dalvinia.util.PropertyMap;
import com.webperfcenter.param.DataSet;
import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.trainer.model.LoadProfile;

class RepositoryTest
{
  @TempDir
  Path _dir;

  /**
   * The same manager instance serves every test, which is why the cleanup below is needed.
   */
  private final RepositoryManager _manager = RepositoryManager.getInstance();

  @AfterEach
  void closeAll()
  {
    // Iterates over a copy because closing a repository takes it out of the manager's list, as
    // createSaveCloseReopenKeepsItems checks.
    for (Repository repo : new ArrayList<Repository>(_manager.getRepositoryList()))
      _manager.closeWithoutSave(repo);
    // Passing null drops any save manager a test installed, so it does not carry over to the next
    // test.
    _manager.initializeSaveManager(null);
  }

  private static void fill(Repository repo)
  {
    repo.addTestcase(new HTTPTestCase("Login"));
    // One column, "name", holding two rows.
    repo.addDataset(new DataSet("Users", new String[] { "name" }, new String[][] { { "ann" }, { "bob" } }));
  }

  private static void assertContent(Repository repo)
  {
    assertEquals(1, repo.getTestcaseList().size());
    assertEquals("Login", repo.getTestCase("Login").getName());
    assertEquals(1, repo.getDatasetList().size());
    assertEquals("Users", repo.getDataset("Users").getName());
  }

  @Test
  void createSaveCloseReopenKeepsItems()
  {
    String path = _dir.resolve("work.wpt").toString();
    Repository repo = _manager.openNewRepository(new File(path));
    fill(repo);
    // The items are later read back from the file, so this close must write them out before the
    // repository closes.
    _manager.closeWptRepository((WptRepository) repo);
    assertTrue(repo.isClosed());
    assertTrue(_manager.getRepositoryList().isEmpty());

    Repository reopened = _manager.openRepository(path);
    // Reopening yields a new object, so the content check below reads from disk and not from
    // memory.
    assertNotSame(repo, reopened);
    assertContent(reopened);
    assertEquals(List.of(reopened.getFilePath()), _manager.getRepositoryFilePaths());
  }

  @Test
  void aCloseWhoseSaveFailsThrowsAndKeepsTheRepositoryOpen() throws IOException
  {
    File folder = _dir.resolve("gone").toFile();
    Repository repo = _manager.openNewRepository(new File(folder, "work.wpt"));
    fill(repo);
    // the repository's folder is now a file: the save cannot write there
    Files.delete(repo.getSource().toPath());
    Files.delete(folder.toPath());
    Files.write(folder.toPath(), new byte[1]);
    // The close tries to save the open repository; the failed write surfaces as
    // UncheckedIOException.
    assertThrows(UncheckedIOException.class, _manager::close);
    assertFalse(repo.isClosed());
    // After the failure the repository stays open and listed, so no unsaved work is dropped.
    assertEquals(List.of(repo), _manager.getRepositoryList());
  }

  @Test
  void saveAsExtendedAndBack() throws Exception
  {
    WptRepository plain = new WptRepository(_dir.resolve("a.wpt").toFile());
    fill(plain);
    plain.save();

    File folder = ExtendedWptRepository.getUpgradeFile(plain.getSource());
    ExtendedWptRepository extended = new ExtendedWptRepository(folder);
    RepositoryTools.copyContents(plain, extended);
    extended.save();
    // After the save, the upgrade target exists as a regular file.
    assertTrue(folder.isFile());

    List<Repository> opened = new ArrayList<Repository>();
    // The open result arrives through the listener; the repository type depends on the file that
    // was opened.
    _manager.openWptRepository(folder.getPath(), new Listener(opened, new ArrayList<Integer>()));
    assertTrue(opened.get(0) instanceof ExtendedWptRepository);
    assertContent(opened.get(0));

    WptRepository back = new WptRepository(_dir.resolve("b.wpt").toFile());
    RepositoryTools.copyContents(opened.get(0), back);
    back.save();
    WptRepository read = new WptRepository();
    read.open(back.getSource(), null);
    assertContent(read);
  }

  @Test
  void missingAndCorruptFilesFailWithTheirReasons() throws IOException
  {
    List<Integer> reasons = new ArrayList<Integer>();
    Listener listener = new Listener(new ArrayList<Repository>(), reasons);
    // A missing file reports REASON_NOT_FOUND, while plain text under either the .wpt or the .wptx
    // name reports REASON_CORRUPT; nothing gets opened.
    _manager.openWptRepository(_dir.resolve("none.wpt").toString(), listener);
    File corrupt = _dir.resolve("bad.wpt").toFile();
    Files.write(corrupt.toPath(), "not a repository".getBytes());
    _manager.openWptRepository(corrupt.getPath(), listener);
    File wrong = _dir.resolve("wrong.wptx").toFile();
    Files.write(wrong.toPath(), "not a repository".getBytes());
    _manager.openWptRepository(wrong.getPath(), listener);

    assertEquals(List.of(OpenRepositoryListener.REASON_NOT_FOUND, OpenRepositoryListener.REASON_CORRUPT,
        OpenRepositoryListener.REASON_CORRUPT), reasons);
    assertTrue(_manager.getRepositoryList().isEmpty());
  }

  @Test
  void clashingNamesAreRenamedAndListenersHearOfItems()
  {
    WptRepository repo = new WptRepository();
    List<Object> added = new ArrayList<Object>();
    repo.addRepositoryListener(new RepositoryListener()
    {
      public void itemAdded(Repository r, Object item)
      {
        added.add(item);
      }

      public void itemRemoved(Repository r, Object item)
      {
        added.remove(item);
      }
    });
    HTTPTestCase first = new HTTPTestCase("Login");
    HTTPTestCase second = new HTTPTestCase("Login");
    repo.addTestcase(first);
    repo.addTestcase(second);
    // The second testcase added under a taken name becomes "Login (2)", while the first keeps
    // "Login".
    assertEquals("Login (2)", second.getName());
    repo.removeTestcase(first);
    // itemAdded puts both testcases in the list and itemRemoved takes the first out again, leaving
    // only the second.
    assertEquals(List.of(second), added);
  }

  @Test
  void pastedConfigurationKeepsItsTestcases() throws Exception
  {
    WptRepository repo = new WptRepository();
    fill(repo);
    HTTPTestCase login = repo.getTestCase("Login");
    LoadProfile profile = RepositoryTools.createNewLoadProfile(repo, List.of(login));

    LoadProfile same = (LoadProfile) profile.deepClone();
    repo.addProfile(same);
    // A clone added back to the same repository points at that repository's own Login object, not
    // at a copy.
    assertSame(login, same.getEntries().get(0).getITestcase());

    WptRepository other = new WptRepository();
    other.addTestcase((HTTPTestCase) login.deepClone());
    LoadProfile pasted = (LoadProfile) profile.deepClone();
    other.addProfile(pasted);
    // In another repository the pasted profile is bound to that repository's own Login testcase
    // instead of the original object.
    assertSame(other.getTestCase("Login"), pasted.getEntries().get(0).getITestcase());
  }

  @Test
  void extendedRepositoryKeepsSharedReferences() throws Exception
  {
    ExtendedWptRepository repo = new ExtendedWptRepository(_dir.resolve("x.wptx").toFile());
    fill(repo);
    LoadProfile profile = RepositoryTools.createNewLoadProfile(repo, repo.getTestcaseList());
    repo.addLoadtestResult(new LoadtestResult(profile, repo, null));
    repo.save();

    // A fresh object reads the file back, and the assertSame checks show that testcase, profile
    // and result refer to one another as shared objects.
    ExtendedWptRepository read = new ExtendedWptRepository(repo.getSource());
    read.open(repo.getSource(), null);
    HTTPTestCase login = read.getTestCase("Login");
    LoadProfile reread = read.getProfileList().get(0);
    assertSame(login, reread.getEntries().get(0).getITestcase());
    LoadtestResult result = read.getTestResultList().get(0);
    assertSame(reread, result.getParentProfile());
    assertSame(login, result.getLoadProfile().getEntries().get(0).getITestcase());
  }

  @Test
  void extendedWriteFailureIsReportedAndThrown() throws IOException
  {
    // A regular file named blocker sits where the repository's folder should be, so writing x.wptx
    // under it must fail.
    File blocker = _dir.resolve("blocker").toFile();
    Files.write(blocker.toPath(), new byte[1]);
    ExtendedWptRepository repo = new ExtendedWptRepository(new File(blocker, "x.wptx"));
    List<ExtendedWptRepository.FailureOperation> failures = new ArrayList<ExtendedWptRepository.FailureOperation>();
    repo.addRepositoryListener(new ExtendedRepositoryListener()
    {
      public void failureOccurred(ExtendedWptRepository r, ExtendedWptRepository.FailureOperation operation)
      {
        failures.add(operation);
      }

      public boolean isErrorReportedRecently()
      {
        return false;
      }

      public void itemAdded(Repository r, Object item)
      {
      }

      public void itemRemoved(Repository r, Object item)
      {
      }
    });
    fill(repo);
    assertThrows(IOException.class, repo::save);
    // The save throws, and the listener hears exactly one failure, of kind WRITE.
    assertEquals(List.of(ExtendedWptRepository.FailureOperation.WRITE), failures);
  }

  @Test
  void saveManagerRunsScheduledSavesOnItsSaver() throws Exception
  {
    CountDownLatch done = new CountDownLatch(1);
    // The installed manager runs its saver on a new thread over an empty queue, while closeAll
    // drains the remaining queue on the calling thread.
    _manager.initializeSaveManager(new RepositorySaveManager()
    {
      @Override
      protected ScheduledRepositorySaver initializeSaver()
      {
        ScheduledRepositorySaver saver = new ScheduledRepositorySaver(new ConcurrentLinkedQueue<RepositorySaveOperation>());
        new Thread(saver).start();
        return saver;
      }

      @Override
      protected void closeAll(ConcurrentLinkedQueue<RepositorySaveOperation> repos)
      {
        new ScheduledRepositorySaver(repos).run();
      }
    });
    _manager.getSaveManager().addSaveListener(new RepositorySaveListener()
    {
      public void saveStarted(RepositorySaveOperation operation)
      {
      }

      public void saveFinished(RepositorySaveOperation operation)
      {
        // Released once the scheduled save has finished, on whichever thread ran it.
        done.countDown();
      }
    });
    WptRepository repo = (WptRepository) _manager.openNewRepository(_dir.resolve("s.wpt").toFile());
    fill(repo);
    File copy = _dir.resolve("copy.wpt").toFile();
    // Saving to another file happens on the saver thread; once it is done, the repository's file
    // path is the copy's absolute path.
    _manager.saveWptRepository(repo, copy);
    assertTrue(done.await(10, TimeUnit.SECONDS));
    assertEquals(copy.getAbsolutePath(), repo.getFilePath());

    // Closing empties the manager's list, and reading the copy back shows that the save wrote the
    // items.
    _manager.close();
    assertTrue(_manager.getRepositoryList().isEmpty());
    WptRepository read = new WptRepository();
    read.open(copy, null);
    assertContent(read);
  }

  @Test
  void aSaveThatThrowsLeavesLaterSavesToANewSaver() throws Exception
  {
    RepositorySaveManager manager = new RepositorySaveManager()
    {
      @Override
      protected ScheduledRepositorySaver initializeSaver()
      {
        ScheduledRepositorySaver saver = new ScheduledRepositorySaver(new ConcurrentLinkedQueue<RepositorySaveOperation>());
        // Unlike the manager above, closeAll here does nothing, so only the running saver thread
        // handles the two operations.
        new Thread(saver).start();
        return saver;
      }

      @Override
      protected void closeAll(ConcurrentLinkedQueue<RepositorySaveOperation> repos)
      {
      }
    };
    // a repository with no file yet, saved to no destination: the save throws
    manager.scheduleSave(RepositorySaveOperation.createSaveOperation(new WptRepository(), null, null, null));
    CountDownLatch saved = new CountDownLatch(1);
    WptRepository repo = new WptRepository(_dir.resolve("later.wpt").toFile());
    fill(repo);
    // The second save's callback releases the latch; reaching it within 10 seconds shows that
    // saves scheduled after a throwing save still run.
    manager.scheduleSave(RepositorySaveOperation.createSaveOperation(repo, null, r -> saved.countDown(), null));
    assertTrue(saved.await(10, TimeUnit.SECONDS));
  }

  @Test
  void anEditorWithItsOwnPanelClosesWhenItsRepositoryCloses() throws Exception
  {
    // named by a path relative to the working folder, not the absolute path the repository keeps
    String name = new File("").getAbsoluteFile().toPath().relativize(_dir.resolve("a.wpt")).toString();
    // The repository is opened by the relative name, which the editor input below also uses to
    // find it.
    Repository repo = _manager.openRepository(name);
    PropertyMap props = new PropertyMap();
    props.setString(BaseRepositoryInput.REPO_NAME_PROP, name);
    boolean[] closed = { false };
    // The close override only records that the editor was asked to close.
    BaseRepositoryEditor editor = new BaseRepositoryEditor()
    {
      @Override
      protected void fillUserPanel(Composite user_panel)
      {
        new Label(user_panel, SWT.NONE);
      }

      @Override
      protected void close()
      {
        closed[0] = true;
      }
    };
    Shell shell = new Shell(Display.getDefault());
    try
    {
      // The editor site is a Mockito mock, so init needs no running workbench.
      editor.init(Mockito.mock(IEditorSite.class), new BaseRepositoryInput(props));
      editor.createPartControl(shell);
      // Runs the SWT event loop until the editor has found the very same repository object.
      dispatchUntil(() -> editor.getRepository() == repo);
      _manager.closeWithoutSave(repo);
      // After closeWithoutSave, keeps dispatching until the editor's close() has run.
      dispatchUntil(() -> closed[0]);
      assertTrue(closed[0]);
    }
    finally
    {
      editor.dispose();
      shell.dispose();
    }
  }

  private static void dispatchUntil(BooleanSupplier done) throws InterruptedException
  {
    // Runs the SWT event loop on this thread until done returns true or 5 seconds pass, sleeping
    // 10 ms whenever no event is waiting; on timeout it returns quietly and leaves the failure to
    // the caller's assertion.
    long end = System.currentTimeMillis() + 5000;
    while (!done.getAsBoolean() && System.currentTimeMillis() < end)
      if (!Display.getDefault().readAndDispatch())
        Thread.sleep(10);
  }

  /** Records the opened repositories and the failure reasons. */
  private static class Listener implements OpenRepositoryListener
  {
    private final List<Repository> _opened;
    private final List<Integer> _reasons;

    Listener(List<Repository> opened, List<Integer> reasons)
    {
      _opened = opened;
      _reasons = reasons;
    }

    public void repositoryOpened(Repository repository)
    {
      _opened.add(repository);
    }

    public void repositoryOpenFailed(String name, int reason)
    {
      // The name is ignored; only reason codes are kept, in the order they are reported.
      _reasons.add(reason);
    }
  }
}
