/*
 * Holds what one save needs: the repository, where to write it, a completion run after success and
 * an optional listener. performSave picks how to write it: when the destination's name asks for
 * the other file format, the items are copied into a fresh repository of that format; otherwise
 * the repository is pointed at the destination for the duration of its own save. Both
 * RepositoryManager.saveNow and the scheduled saver call performSave first and
 * notifyRepositorySaved only when it succeeds.
 */
package com.dalvinia.repository;

import java.io.File;
import java.io.IOException;

import com.dalvinia.repository.extended.ExtendedWptRepository;

/**
 * One save of a repository to a destination file, with what to do after it succeeds and an
 * optional listener of its own.
 */
public class RepositorySaveOperation
{
  private final Repository _repository;
  /**
   * Not final: setDestination can redirect the save after the operation has been created.
   */
  private File _destination;
  private final RepositorySaveCompletionOperation _completion;
  private final RepositorySaveListener _listener;

  private RepositorySaveOperation(Repository repository, File destination, RepositorySaveCompletionOperation completion,
      RepositorySaveListener listener)
  {
    _repository = repository;
    _destination = destination;
    _completion = completion;
    _listener = listener;
  }

  /**
   * @param destination where to save; null saves to the repository's own file
   * @param completion run after a successful save; may be null
   * @param listener told of this save's start and end; may be null
   */
  public static RepositorySaveOperation createSaveOperation(Repository repository, File destination,
      RepositorySaveCompletionOperation completion, RepositorySaveListener listener)
  {
    // A null destination is resolved to the repository's file at creation time, so a later change
    // of that file does not move this save.
    return new RepositorySaveOperation(repository, destination == null ? repository.getSource() : destination,
        completion, listener);
  }

  public Repository getRepository()
  {
    return _repository;
  }

  public File getDestination()
  {
    return _destination;
  }

  public void setDestination(File destination)
  {
    _destination = destination;
  }

  public RepositorySaveCompletionOperation getSaveCompletionOperation()
  {
    return _completion;
  }

  RepositorySaveListener getListener()
  {
    return _listener;
  }

  /**
   * Writes the repository to the destination, in the format its name calls for (a copy of the
   * content where that is not the repository's own). The repository keeps its own file (a copy
   * such as a backup leaves it where it is); one that has no file yet gets the destination.
   */
  public void performSave() throws IOException
  {
    // The format follows the destination's name: an extended repository saved to "backup.wpt", or
    // a plain one saved to "x.wptx", takes this branch.
    if (ExtendedWptRepository.isExtendedRepository(_destination) != _repository instanceof ExtendedWptRepository)
    {
      // Only creates a repository object of the destination's kind; its content is not read from
      // disk before the copy.
      Repository copy = WptRepository.openExistingRepository(_destination);
      RepositoryTools.copyContents(_repository, copy);
      // The source repository is left untouched, including its file and its last saved format
      // version.
      copy.save();
      return;
    }
    File previous = _repository.getSource();
    // The save writes to the repository's own file, so that file is switched to the destination
    // for the duration of the call.
    _repository.setSource(_destination);
    try
    {
      _repository.save();
    }
    finally
    {
      // A repository that had no file keeps the destination as its file afterwards; all others get
      // their previous file back, even when the save fails.
      if (previous != null)
        _repository.setSource(previous);
    }
  }

  /** Runs the completion operation; called after a successful save. */
  public void notifyRepositorySaved()
  {
    if (_completion != null)
      _completion.repositorySaved(_repository);
  }
}
