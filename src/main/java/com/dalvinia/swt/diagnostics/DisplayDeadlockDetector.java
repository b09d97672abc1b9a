/*
 * Watches for an unresponsive SWT display thread from a low-priority daemon thread. The poller
 * sleeps, posts a tiny runnable to the display with asyncExec, and waits up to a time limit for it
 * to run. On timeout it logs and dumps all threads, then backs off to a five-minute interval. One
 * static AtomicReference holds the current poller; the loop runs only while the reference still
 * points at its own thread, so clearing it stops polling.
 */
package com.dalvinia.swt.diagnostics;

import com.webperfcenter.trainer.model.SystemProperties;
import com.webperfcenter.util.Debug;
import com.dalvinia.plugin.wpicore.utils.CoreThreadUtils;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.PlatformUI;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleEvent;
import org.osgi.framework.BundleListener;

public class DisplayDeadlockDetector implements Runnable
  {
    private final Display _display;
    /**
     * Both delays are milliseconds; the constructor starts them at one minute between checks and
     * 45 seconds allowed for the display to answer.
     */
    private long _responsive_wait_delay_ms;
    private long _polling_delay_ms;


    private DisplayDeadlockDetector(IWorkbench workbench)
      {
        _display = workbench.getDisplay();
        setPollingDelay(1, TimeUnit.MINUTES);
        setMaxResponseDelay(45, TimeUnit.SECONDS);
      }


    /**
     * Ties detection to the bundle lifecycle: once the bundle has started, the system property
     * decides whether polling runs, and when the bundle is stopping any poller is stopped.
     */
    public static void initialize(BundleContext context)
      {
        BundleListener listener = new BundleListener()
          {
            public void bundleChanged(BundleEvent event)
              {
                switch (event.getType())
                  {
                    case BundleEvent.STARTED:
                      updateStatus(PlatformUI.getWorkbench());
                      break;

                    case BundleEvent.STOPPING:
                      terminate();
                      break;
                  }
              }
          };
        context.addBundleListener(listener);
      }


    static void terminate()
      {
        // getAndSet clears the reference before interrupting, so the interrupted poller sees it no
        // longer owns the reference and leaves its loop; a second caller gets null and does
        // nothing.
        Thread t = _polling_thread.getAndSet(null);
        if (t != null)
          {
            t.interrupt();
          }
      }


    public static void updateStatus(IWorkbench workbench)
      {
        final boolean enable;
        enable = SystemProperties.getInstance().isGuiDeadlockDetectionPollingEnabled();
        // == binds tighter than ^, so this returns when the wanted state already holds: enabled
        // with a thread present (true ^ false) or disabled with none (false ^ true).
        if (enable ^ _polling_thread.get() == null) { return; }

        if (enable)
          {
            DisplayDeadlockDetector detector = new DisplayDeadlockDetector(workbench);
            Thread t = new Thread(CoreThreadUtils.getWpiCoreThreadGroup(), detector, "Thread Deadlock Poller");
            t.setPriority(Thread.MIN_PRIORITY);
            t.setDaemon(true);
            _polling_thread.set(t);
            Debug.log.out("DisplayDeadlockDetector - deadlock detection enabled");
            t.start();
          }
        else
          {
            terminate();
            Debug.log.out("DisplayDeadlockDetector - deadlock detection disabled");
          }
      }


    @Override
    public void run()
      {
        DisplayUpdater updater = new DisplayUpdater();

        while (_polling_thread.get() == Thread.currentThread())
          {
            try
              {
                Thread.sleep(_polling_delay_ms);
                boolean ok = updater.testResponsive(_display, _responsive_wait_delay_ms);
                if (!ok)
                  {
                    Debug.log.out("DisplayDeadlockDetector - display thread appears unresponsive, possible deadlock:");
                    Debug.log.dumpThreads();
                    // Increase wait delay because the Display and dependent systems are likely to be locked up
                    setPollingDelay(5, TimeUnit.MINUTES);
                  }
                else
                  { // Reset wait delay
                    setPollingDelay(1, TimeUnit.MINUTES);
                  }
              }
            catch (InterruptedException ie)
              {
                // Interruption is only logged; the loop condition then decides whether to keep
                // polling.
                Debug.log.out("ThreadPoller.run()", ie);
              }
          }
      }


    private void setPollingDelay(long v, TimeUnit unit)
      {
        _polling_delay_ms = unit.toMillis(v);
      }


    private void setMaxResponseDelay(long v, TimeUnit unit)
      {
        _responsive_wait_delay_ms = unit.toMillis(v);
      }

    private static class DisplayUpdater implements Runnable
      {
        private boolean _ok;


        DisplayUpdater()
          {
          }


        public synchronized void run()
          {
            _ok = true;
            this.notify();
          }


        public synchronized boolean testResponsive(Display disp, long max_wait_ms) throws InterruptedException
          {
            _ok = false;
            disp.asyncExec(this);
            // wait releases this monitor so run() on the display thread can enter, set _ok and
            // notify; if max_wait_ms passes first, _ok is still false.
            this.wait(max_wait_ms);
            return _ok;
          }
      }

    private static final AtomicReference<Thread> _polling_thread = new AtomicReference<Thread>();

  }
