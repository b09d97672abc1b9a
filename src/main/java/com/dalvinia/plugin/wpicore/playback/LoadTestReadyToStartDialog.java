package com.dalvinia.plugin.wpicore.playback;

import com.webperfcenter.trainer.model.LoadProfile;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.util.Duration;

import java.util.concurrent.TimeUnit;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Shell;

/**
 * Dialog displaying text indicating that a load test is ready to start.
 */
class LoadTestReadyToStartDialog extends MessageDialog
{
  /**
   * Displays this dialog on the provided
   *  shell for the provided profile,
   *  where the given remaining time before the
   *  load test begins.
   * @param shell parent
   * @param profile processes to load test
   * @param dur non-negative remaining duration
   *  until the start of the load test
   * @return true if the user chose to proceed
   */
  public static boolean openStartIn( Shell shell, LoadProfile profile, Duration dur )
  {
    LoadTestReadyToStartDialog dialog =
      new LoadTestReadyToStartDialog( shell, profile, dur );
    int result = dialog.open();
    return result == Window.OK;
  }

  private static String getMessage( Duration dur )
  {
    return TextFactory.getText( "LoadTestReadyToStartDialog.message",
      new Object[]{ dur } );
  }

  private LoadTestReadyToStartDialog( Shell shell, LoadProfile profile,
    Duration dur )
  {
    // MessageDialog returns the pressed button's index, and "Start Now" is index 0, which equals
    // Window.OK. It is also the default button.
    super( shell, TextFactory.getText( "LoadTestReadyToStartDialog.title",
      new Object[]{ profile.getName() } ), null,
        getMessage( dur ), MessageDialog.INFORMATION,
          new String[]{ TextFactory.getText( "Start_Now" ),
            IDialogConstants.CANCEL_LABEL}, 0 );
    // The deadline is fixed at construction, so any time spent before open() counts against the
    // countdown.
    _start_at = System.nanoTime() +
      dur.getValue( TimeUnit.NANOSECONDS );
    setBlockOnOpen( true );
  }

  @Override
  public void create()
  {
    super.create();

    // The countdown ticks once a second. It stops when the shell is gone or updateMessage returns
    // false.
    getShell().getDisplay().timerExec( 1000, new Runnable()
    {
      public void run()
      {
        Shell shell = getShell();
        if (shell == null || shell.isDisposed())
        {
          return;
        }

        boolean updateagain = updateMessage();
        if (updateagain)
        {
          shell.getDisplay().timerExec( 1000, this );
        }
      };
    } );
  }

  boolean updateMessage()
  {
    long remaining_ns = _start_at - System.nanoTime();
    // Once the deadline passes, the dialog closes with OK as if Start Now were pressed. If close()
    // refuses, the countdown keeps ticking.
    if (remaining_ns < 0)
    {
      setReturnCode( Window.OK );
      boolean closed = close();
      if (closed)
      {
        return false;
      }
    }

    // Seconds are truncated, so 2.9 s left shows as 2 seconds.
    long remaining_sec = TimeUnit.NANOSECONDS.toSeconds( remaining_ns );
    message = getMessage(
      new Duration( remaining_sec, Duration.Unit.SECONDS ) );
    messageLabel.setText( message );
    return true;
  }

  private final long _start_at;
}
