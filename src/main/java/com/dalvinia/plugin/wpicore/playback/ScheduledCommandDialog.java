/*
 * Time-selection dialog that, once a future time is accepted, starts a daemon Timer. At that time
 * the timer posts the command's unattended run to the UI thread. The timer thread is named after
 * the command and cancels itself after its one task.
 */
package com.dalvinia.plugin.wpicore.playback;

import com.webperfcenter.util.Debug;
import com.webperfcenter.util.TextFactory;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * Asks when to run a command and, on OK, runs it unattended at that time on the UI thread.
 */
public class ScheduledCommandDialog extends SelectTimeDialog
{
    public ScheduledCommandDialog(Shell shell, SchedulableCommand command)
    {
        super(shell, TextFactory.getText("ScheduledCommandDialog.message", new Object[] { command.getName() }));
        _command = command;
    }

    /** Refuses a time in the past; otherwise schedules the command for it. */
    @Override
    protected boolean accept(final long start)
    {
        // A time equal to now counts as past; returning false keeps the dialog open for another
        // choice.
        if (start <= System.currentTimeMillis())
        {
            MessageDialog.openError(getShell(), TextFactory.getText("ScheduledCommandDialog.title"),
                TextFactory.getText("ScheduledCommandDialog.in_past"));
            return false;
        }
        final Display display = getShell().getDisplay();
        Debug.log.out("ScheduledCommandDialog: " + _command.getName() + " at " + new Date(start));
        // A daemon thread, so a schedule still pending does not keep the JVM running at exit.
        final Timer timer = new Timer(_command.getName(), true);
        timer.schedule(new TimerTask()
        {
            @Override
            public void run()
            {
                // If the display is already disposed by then, the command is dropped.
                if (!display.isDisposed())
                    display.asyncExec(() -> _command.run(true));
                // Cancelling lets the timer's thread end after its single task.
                timer.cancel();
            }
        }, new Date(start));
        return true;
    }

    private final SchedulableCommand _command;
}
