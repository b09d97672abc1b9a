/*
 * Turns scheduled saves into work for a ScheduledRepositorySaver that a subclass creates and
 * starts. scheduleSave hands each operation to the current saver and makes a new one when that
 * saver has already ended. A saver takes operations off its queue in order, tells the manager's
 * listeners and the operation's own listener before and after each save, and ends once its queue
 * is empty. Adding to the queue and ending share the saver's lock, so an operation is never left
 * in a queue that no saver will run.
 */
package com.dalvinia.repository;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.core.runtime.IProgressMonitor;

import com.webperfcenter.util.Debug;

/**
 * Runs scheduled repository saves one after another on a saver that the subclass provides (its
 * thread and error reporting), and tells save listeners of each save.
 */
public abstract class RepositorySaveManager
{
  private final List<RepositorySaveListener> _listeners = new CopyOnWriteArrayList<RepositorySaveListener>();
  /**
   * Replaced whenever the previous saver has finished; it is read and written only inside the
   * synchronized scheduleSave.
   */
  private ScheduledRepositorySaver _saver;

  /** Creates and starts a saver for newly scheduled saves; it waits for its first operation. */
  protected abstract ScheduledRepositorySaver initializeSaver();

  /** Saves the given operations before the application closes, returning when all are done. */
  protected abstract void closeAll(ConcurrentLinkedQueue<RepositorySaveOperation> repos);

  public void addSaveListener(RepositorySaveListener listener)
  {
    _listeners.add(listener);
  }

  public void removeSaveListener(RepositorySaveListener listener)
  {
    _listeners.remove(listener);
  }

  /** Queues the save on the running saver, or on a new one when none is running. */
  public synchronized void scheduleSave(RepositorySaveOperation operation)
  {
    // A saver's add returns false once it has ended, so the operation then goes to a fresh saver,
    // which starts with an empty queue and so waits for it.
    if (_saver == null || !_saver.add(operation))
    {
      _saver = initializeSaver();
      _saver.add(operation);
    }
  }

  private void fire(RepositorySaveOperation operation, boolean started)
  {
    // Manager-wide listeners are told first, then the listener given to this operation alone, if
    // any.
    for (RepositorySaveListener l : _listeners)
      if (started)
        l.saveStarted(operation);
      else
        l.saveFinished(operation);
    RepositorySaveListener own = operation.getListener();
    if (own != null)
      if (started)
        own.saveStarted(operation);
      else
        own.saveFinished(operation);
  }

  /**
   * Saves its queued operations in order. A saver made with an empty queue waits for the first
   * operation; once its queue runs empty it ends and accepts no more.
   */
  public class ScheduledRepositorySaver implements Runnable
  {
    /**
     * Under a saver from initializeSaver this starts empty; closeAll may build one with all its
     * operations already queued.
     */
    protected final ConcurrentLinkedQueue<RepositorySaveOperation> _pending_save_operations;
    /**
     * Decided at construction: a saver built with operations already queued does not wait and ends
     * as soon as they are done.
     */
    private final boolean _wait_for_first;
    /**
     * Guarded by the saver's monitor; once true, add refuses every operation.
     */
    private boolean _finished;

    public ScheduledRepositorySaver(ConcurrentLinkedQueue<RepositorySaveOperation> operations)
    {
      _pending_save_operations = operations;
      _wait_for_first = operations.isEmpty();
    }

    synchronized boolean add(RepositorySaveOperation operation)
    {
      if (_finished)
        return false;
      _pending_save_operations.add(operation);
      // Wakes the run loop if it is still waiting for its first operation.
      notifyAll();
      return true;
    }

    @Override
    public void run()
    {
      try
      {
        synchronized (this)
        {
          // The loop guards against spurious wakeups; it leaves only once an operation has been
          // queued.
          while (_wait_for_first && _pending_save_operations.isEmpty())
            wait();
        }
        while (true)
        {
          RepositorySaveOperation operation;
          synchronized (this)
          {
            operation = _pending_save_operations.poll();
            // The empty poll and setting the finished flag happen under the same lock as add, so
            // an add either lands before this check and is saved or comes after it and is refused.
            if (operation == null)
            {
              _finished = true;
              return;
            }
          }
          // Listeners are called outside the lock so that slow listeners do not block callers of
          // scheduleSave.
          fire(operation, true);
          try
          {
            saveAndUpdateStatus(operation);
          }
          finally
          {
            // In a finally, so saveFinished pairs with saveStarted even when the save is
            // interrupted.
            fire(operation, false);
          }
        }
      }
      catch (InterruptedException e)
      {
        synchronized (this)
        {
          _finished = true;
        }
        // Any operations still queued are dropped; only their count is logged.
        Debug.log.out("RepositorySaveManager: saves interrupted, " + _pending_save_operations.size() + " not done");
      }
      finally
      {
        synchronized (this)
        {
          // Marks the saver as ended on any exit, including a runtime exception thrown by a
          // listener, so scheduleSave then makes a new saver.
          _finished = true;
        }
      }
    }

    /** Saves one operation and runs its completion when it succeeds. */
    protected void saveAndUpdateStatus(RepositorySaveOperation operation) throws InterruptedException
    {
      try
      {
        operation.performSave();
        // The completion runs only after a successful write.
        operation.notifyRepositorySaved();
      }
      catch (IOException | RuntimeException e)
      {
        // A failed save is logged and the loop continues with the next operation; its completion
        // is not run.
        Debug.log.out("RepositorySaveManager: save of " + operation.getDestination() + " failed", e);
      }
    }
  }

  /** Shows each save on a progress monitor: its file as the sub-task, one unit of work when done. */
  public static class SaveProgressMonitorAdapter implements RepositorySaveListener
  {
    private final IProgressMonitor _monitor;

    public SaveProgressMonitorAdapter(IProgressMonitor monitor)
    {
      _monitor = monitor;
    }

    @Override
    public void saveStarted(RepositorySaveOperation operation)
    {
      // Shows the destination's file name, for example "MyRecordings.wpt", as the monitor's
      // current sub-task.
      _monitor.subTask(operation.getDestination().getName());
    }

    @Override
    public void saveFinished(RepositorySaveOperation operation)
    {
      // One unit of work per finished save, failed or not, so a monitor begun with N units is full
      // after N saves.
      _monitor.worked(1);
    }
  }
}
