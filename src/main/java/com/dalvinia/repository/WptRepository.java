/*
 * Stores a repository as one Java object stream: the MAGIC string, a format version int, then five
 * ArrayLists in a fixed order (HTTP testcases, browser testcases, datasets, load configurations,
 * load-test results). open reads the same sequence back, rejecting any other header or a newer
 * version, and replaces the content through setContent; save writes the sequence to a temporary
 * file and moves it over the target. openExistingRepository picks between this class and the
 * extended form by file name, and the extended form reuses setContent and cast.
 * ProgressInputStream reports bytes read to an open's listener.
 */
package com.dalvinia.repository;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcase;
import com.dalvinia.repository.extended.ExtendedWptRepository;
import com.webperfcenter.param.DataSet;
import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.trainer.model.LoadProfile;

/**
 * A repository kept in one .wpt file: a header (magic and format version) followed by the Java
 * serialization of its five item lists. Saves write a temporary file beside the target and then
 * replace the target with it.
 */
public class WptRepository extends Repository
{
  static final String MAGIC = "WPT-REPOSITORY";
  /** The format version this code writes. */
  public static final int FORMAT_VERSION = 1;

  /**
   * Starts at the current version, so a repository that has never been read reports it; open and
   * save update it.
   */
  private int _last_saved_format_version = FORMAT_VERSION;

  public WptRepository()
  {
  }

  public WptRepository(File source)
  {
    setSource(source);
  }

  /**
   * A repository object for {@code file}, in the form its name calls for; its content is read by
   * {@link #open(File, OpenProgressListener)}.
   */
  public static WptRepository openExistingRepository(File file)
  {
    return ExtendedWptRepository.isExtendedRepository(file) ? new ExtendedWptRepository(file) : new WptRepository(file);
  }

  /**
   * The file a single load-test result is saved to in {@code folder}: the result's name made safe
   * for a file name, with ".wpt", numbered when that file exists already.
   */
  public static File generateWptFilepathForTestResult(File folder, LoadtestResult result)
  {
    // Every run of characters not allowed in file names, or of whitespace, becomes one underscore,
    // so "Run 1: peak" gives "Run_1_peak.wpt".
    String base = result.getName().replaceAll("[\\\\/:*?\"<>|\\s]+", "_");
    File file = new File(folder, base + ".wpt");
    // When that file exists, numbering starts at 2: "Run_1_peak-2.wpt", then "-3" and so on, until
    // a name is free.
    for (int i = 2; file.exists(); i++)
      file = new File(folder, base + "-" + i + ".wpt");
    return file;
  }

  /** The format version the file was last saved in (the current one for a new repository). */
  public int getLastSavedFormatVersion()
  {
    return _last_saved_format_version;
  }

  /**
   * Always the current version, whatever version the file was read in.
   */
  public int getNextSaveFormatVersion()
  {
    return FORMAT_VERSION;
  }

  protected void setLastSavedFormatVersion(int version)
  {
    _last_saved_format_version = version;
  }

  /**
   * Reads the repository's content from {@code file}, which becomes its file.
   * 
   * @param listener told of the bytes read; may be null
   * @throws StreamCorruptedException when the file is not a repository or is of a newer format
   */
  public void open(File file, OpenProgressListener listener) throws IOException, ClassNotFoundException
  {
    // The file length is the total that byte progress is measured against.
    long total = file.length();
    try (ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(
        new ProgressInputStream(new FileInputStream(file), listener, total))))
    {
      Object magic = in.readObject();
      if (!MAGIC.equals(magic))
        throw new StreamCorruptedException(file + " is not a repository file");
      int version = in.readInt();
      // Older versions are accepted and their number is kept as the last saved format; only a
      // newer number is rejected.
      if (version > FORMAT_VERSION)
        throw new StreamCorruptedException(file + " has the unknown format version " + version);
      // The lists must be read in exactly the order save writes them; Java evaluates the arguments
      // left to right.
      setContent(readList(in, HTTPTestCase.class), readList(in, SteppedTestcase.class), readList(in, DataSet.class),
          readList(in, LoadProfile.class), readList(in, LoadtestResult.class));
      _last_saved_format_version = version;
    }
    // Reached only after a complete read, so a failed open leaves the repository's file unchanged.
    setSource(file);
  }

  private static <T> List<T> readList(ObjectInputStream in, Class<T> type) throws IOException, ClassNotFoundException
  {
    Object list = in.readObject();
    // A null or a non-list object at this position means the stream is not a repository, reported
    // as corrupt.
    if (!(list instanceof List))
      throw new StreamCorruptedException("Expected a list of " + type.getSimpleName() + " but found " + list);
    return cast((List<?>) list, type);
  }

  /** The items as a list of {@code type}; a corrupt stream when one is of another type. */
  protected static <T> List<T> cast(List<?> items, Class<T> type) throws StreamCorruptedException
  {
    List<T> typed = new ArrayList<T>();
    for (Object item : items)
    {
      // isInstance is false for null, so a null item also makes the whole list corrupt.
      if (!type.isInstance(item))
        throw new StreamCorruptedException("Expected a " + type.getSimpleName() + " but found " + item);
      typed.add(type.cast(item));
    }
    return typed;
  }

  /** Replaces the content with the given items, without telling listeners (used by opens). */
  protected void setContent(List<HTTPTestCase> testcases, List<SteppedTestcase> browser_testcases, List<DataSet> datasets,
      List<LoadProfile> profiles, List<LoadtestResult> results)
  {
    // Each list is cleared and refilled in place rather than replaced with a new list object.
    replace(_testcases, testcases);
    replace(_browser_testcases, browser_testcases);
    replace(_datasets, datasets);
    replace(_profiles, profiles);
    replace(_results, results);
  }

  private static <T> void replace(List<T> list, List<T> content)
  {
    list.clear();
    list.addAll(content);
  }

  @Override
  public void save() throws IOException
  {
    File target = getSource();
    if (target == null)
      throw new IOException("The repository has no file to save to");
    File parent = target.getAbsoluteFile().getParentFile();
    // Creates missing parent folders so that a save to a new folder works.
    parent.mkdirs();
    // The temporary file is made in the target's folder, so the move below stays on one file
    // system and the old target stays intact if writing fails.
    File temp = File.createTempFile(target.getName(), ".tmp", parent);
    try
    {
      try (ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(temp))))
      {
        out.writeObject(MAGIC);
        out.writeInt(FORMAT_VERSION);
        // Each list is written as a new ArrayList, which is what readList requires back.
        out.writeObject(new ArrayList<HTTPTestCase>(_testcases));
        out.writeObject(new ArrayList<SteppedTestcase>(_browser_testcases));
        out.writeObject(new ArrayList<DataSet>(_datasets));
        out.writeObject(new ArrayList<LoadProfile>(_profiles));
        out.writeObject(new ArrayList<LoadtestResult>(_results));
      }
      // The target is replaced only after the stream has been written in full and closed.
      Files.move(temp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
      _last_saved_format_version = FORMAT_VERSION;
    }
    finally
    {
      // After a successful move the temporary file no longer exists and this delete does nothing;
      // after a failure it removes the partial file.
      temp.delete();
    }
  }

  /** Counts the bytes read for an open's progress listener. */
  private static class ProgressInputStream extends FilterInputStream
  {
    private final OpenProgressListener _listener;
    private final long _total;
    private int _read;

    ProgressInputStream(InputStream in, OpenProgressListener listener, long total)
    {
      super(in);
      _listener = listener;
      _total = total;
    }

    @Override
    public int read() throws IOException
    {
      int b = super.read();
      // A return of -1 means end of stream and is not counted.
      if (b >= 0)
        progress(1);
      return b;
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException
    {
      int n = super.read(buffer, offset, length);
      if (n > 0)
        progress(n);
      return n;
    }

    private void progress(int n)
    {
      // The count is cumulative over the whole open, for comparison with the file length.
      _read += n;
      if (_listener != null)
        _listener.openBytesProgress(_read, _total);
    }
  }
}
