/*
 * Keeps one shared list of Refreshable targets and, when asked, calls refreshNow on each of them
 * from a Runnable handed to the display. A target is registered either tied to a widget, so
 * disposing the widget drops it, or explicitly, so the caller must later call removeRefreshable.
 * The refresh loop and the add and remove methods synchronize on the single instance.
 */
package com.dalvinia.plugin.wpicore.view.selection;

import com.webperfcenter.util.Debug;
import com.dalvinia.swt.async.AsyncUpdater;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Widget;
import org.eclipse.ui.PlatformUI;

public class RefreshManager
{
  public interface Refreshable
  {
    void refreshNow();
  }
  
  private final List<Refreshable> _targets;
  /**
   * Created eagerly when the class loads, so getInstance never returns null.
   */
  private static RefreshManager _instance;

  static
  { _instance = new RefreshManager(); }
  
  private RefreshManager()
  {
    super();
    _targets = new LinkedList<Refreshable>();
  }
  
  public void refreshNow()
  {
    // The loop is wrapped in a Runnable and given to AsyncUpdater.displayExec rather than run
    // directly on the caller's thread.
    AsyncUpdater.displayExec(new Runnable()
    {
      public void run()
      {
        fireRefreshEvents();
      }
    });    
  }
  
  @Deprecated
  public void refreshSoon()
  {
    Display display = PlatformUI.getWorkbench().getDisplay();
    refreshSoon(display);
  }
  
  @Deprecated
  public void refreshSoon(Display display)
  {
    // asyncExec queues the loop to run later on this display's UI thread and returns at once.
    display.asyncExec(new Runnable()
    {
      public void run()
      {
        fireRefreshEvents();
      }
    });    
  }
  
  private synchronized void fireRefreshEvents()
  {
    Iterator<Refreshable> i = _targets.iterator();
    while (i.hasNext())
    {
      final Refreshable r = i.next();
      // Each target has its own try, so one failing refreshNow is logged and the remaining targets
      // are still refreshed.
      try
      { r.refreshNow(); }
      catch (Exception e)
      { Debug.log.out("RefreshManager --", e); }
    }
  }
  
  public synchronized void addRefreshable(final Refreshable r, Widget w)
  {
    _targets.add(r);
    // Disposing the widget removes the target, so the caller does not need to unregister it.
    w.addDisposeListener(new DisposeListener()
    {
      public void widgetDisposed(DisposeEvent e)
      { _targets.remove(r); }
    });
  }

  public synchronized void addRefreshableWithExplicitDispose(Refreshable r)
  {
    _targets.add(r);
  }

  public synchronized void removeRefreshable(Refreshable r)
  {
    _targets.remove(r);
  }

  public final static RefreshManager getInstance()
  { return _instance; }
}
