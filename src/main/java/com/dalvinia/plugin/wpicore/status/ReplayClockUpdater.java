package com.dalvinia.plugin.wpicore.status;

import com.webperfcenter.util.DateUtil;
import com.dalvinia.swt.async.AsyncUpdater;
import com.dalvinia.trainer.playback.IVirtualUser;

import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.widgets.Label;

/**
 * Clock for replay.
 */
class ReplayClockUpdater
    extends Thread
    implements DisposeListener {
  /**
   * Constructor for ReplayClockUpdater.
   * @param start_time long
   * @param label Label
   * @param vuser IVirtualUser
   * @param updater AsyncUpdater
   */
  public ReplayClockUpdater(long start_time, Label label, IVirtualUser vuser, AsyncUpdater updater) {
    _start_time = start_time;
    _label = label;
    _vuser = vuser;
    _updater = updater;
    // shutdown() makes the same call with false.
    _updater.addDisposeListener(_label, this, true);
  }

  /**
   * Run method.
   */
  public void run() {
    while (!_quit) {
      // While the virtual user is thinking, the label counts down the time left, prefixed with a
      // minus. Otherwise it shows the time elapsed since start.
      if (_vuser.isThinking()) {
        _updater.updateLabel(_label, "-"+DateUtil.toDurationString(_vuser.getThinkWakeupTime() - System.currentTimeMillis(), 0));
      } else {
        _updater.updateLabel(_label, DateUtil.toDurationString(System.currentTimeMillis() - _start_time, 0));
      }
      try {
        // Refreshes about every 130 ms. An interrupt ends the thread. _quit is volatile, so
        // shutdown() from another thread is seen on the next pass.
        sleep(130);
      } catch (InterruptedException e) {
        break;
      }
    }
  }

  /**
   * Stops the clock when the label is disposed.
   * @param evt DisposeEvent
   */
  public void widgetDisposed(DisposeEvent evt) {
    shutdown();
  }

  /**
   * Shutdown clock.
   */
  public void shutdown() {
    _quit = true;
    _updater.addDisposeListener(_label, this, false);
  }

  //fields
  private long _start_time;
  final Label _label;
  private IVirtualUser _vuser;
  private AsyncUpdater _updater;
  private volatile boolean _quit = false;
}
