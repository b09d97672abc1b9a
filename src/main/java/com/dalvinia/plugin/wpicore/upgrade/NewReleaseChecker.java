/*
 * Runs the release check as a task on one daemon scheduler thread. scheduleIn replaces any pending
 * check, so at most one is ever waiting, and cancel drops it. A running check does nothing when
 * the reminder is off. Otherwise it asks the portal for a recommendation for the running engine
 * version and, when one comes back, opens the dialog in the active window asynchronously.
 */
package com.dalvinia.plugin.wpicore.upgrade;

import com.webperfcenter.trainer.model.SystemProperties;
import com.webperfcenter.util.Debug;
import com.peltanor.portal.common.database.PortalServiceDatabase;
import com.peltanor.portal.common.database.upgrades.UpgradeRecommendation;
import com.dalvinia.plugin.wpicore.portal.NewPortalClientAccessor;
import com.dalvinia.plugin.wpicore.workbench.WorkbenchUtils;
import com.dalvinia.plugin.wpicore.workbench.WorkbenchWindowTask;
import com.dalvinia.util.Duration;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.eclipse.ui.IWorkbenchWindow;

/**
 * Asks the portal, on its own thread, whether a newer release is out, and announces it with
 * {@link NewReleaseDialog} while the user's reminder is due.
 */
public class NewReleaseChecker implements Runnable
{
    public static synchronized void scheduleIn(long delay, TimeUnit unit)
    {
        // Cancelling first makes a new schedule replace the old one instead of adding a second
        // pending check.
        cancel();
        _next = SCHEDULER.schedule(new NewReleaseChecker(), delay, unit);
    }

    public static void scheduleNow()
    {
        scheduleIn(0, TimeUnit.MILLISECONDS);
    }

    /** @return the delay that was left before the cancelled check, or null when none was pending. */
    public static synchronized Duration cancel()
    {
        // A check that already ran or was already cancelled leaves a done future; both count as
        // nothing pending.
        if (_next == null || _next.isDone())
            return null;
        // getDelay turns negative once a check is overdue but not yet started, so it is clamped to
        // 0. A check scheduled in 10 minutes and cancelled after 4 yields about 6 minutes.
        long remaining = Math.max(0, _next.getDelay(TimeUnit.MILLISECONDS));
        // false: a check that is already running is not interrupted.
        _next.cancel(false);
        _next = null;
        return Duration.millisecondsToDuration(remaining);
    }

    public void run()
    {
        if (!SystemProperties.getInstance().isNewVersionReminderEnabled())
            return;
        try
        {
            final PortalServiceDatabase db = NewPortalClientAccessor.createDefault().getClient();
            final UpgradeRecommendation upgrade = db.getUpgradeRecommendation(SystemProperties.getInstance().getEngineVersion().toString());
            // No recommendation means no newer release, and nothing is shown.
            if (upgrade == null)
                return;
            WorkbenchUtils.asyncRunInActiveWindow(new WorkbenchWindowTask()
            {
                public void run(IWorkbenchWindow window)
                {
                    new NewReleaseDialog(window.getShell(), upgrade, db).open();
                }
            });
        }
        catch (Exception ex)
        {
            // Every failure, including portal errors, ends here, so the scheduler thread never
            // sees an exception.
            Debug.log.out("NewReleaseChecker.run() - unable to check for a new release:", ex);
        }
    }

    private static final ScheduledExecutorService SCHEDULER = Executors.newSingleThreadScheduledExecutor(r ->
    {
        Thread thread = new Thread(r, "New release checker");
        thread.setDaemon(true);
        return thread;
    });
    private static ScheduledFuture<?> _next;
}
