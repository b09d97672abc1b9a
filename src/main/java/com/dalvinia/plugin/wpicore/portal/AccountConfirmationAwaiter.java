/*
 * Polls the portal login until newly registered credentials are accepted, then stores them and
 * closes the waiting dialog. Polls run on the plugin's shared background scheduler; each attempt
 * schedules the next one after a delay. State is guarded by the object's monitor so that cancel()
 * and a running poll agree on whether to continue.
 */
package com.dalvinia.plugin.wpicore.portal;

import com.webperfcenter.trainer.model.SystemProperties;
import com.webperfcenter.util.Debug;
import com.peltanor.portal.common.database.PortalServiceDatabase;
import com.dalvinia.net.http.auth.FixedIdentity;
import com.dalvinia.plugin.wpicore.WpiCore;
import com.dalvinia.swt.async.AsyncUpdater;
import com.dalvinia.util.Duration;

import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;

import org.eclipse.core.runtime.Assert;
import org.eclipse.jface.dialogs.Dialog;

class AccountConfirmationAwaiter {

    public AccountConfirmationAwaiter(final PortalServiceDatabase client,
            FixedIdentity credentials, final Dialog dialog) {
        this._credentials = credentials;
        this._dialog = dialog;

        // The first attempt runs one polling period after construction, so a later
        // setPollingPeriod() affects only the attempts after it.
        reschedule(new Runnable() {
            public void run() {
                try {
                    Boolean result = client.login(_credentials.getUsername(), _credentials.getPassword());
                    // A null result fails to unbox, and the catch below retries, as it does for a
                    // false result.
                    if (result) onSuccess();
                    else reschedule(this);
                } catch(Exception ex) {
                    Debug.log.out("AccountConfirmationAwaiter - failed to validate new portal account credentials, will retry", ex);
                    reschedule(this);
                }
            }
        });
    }

    synchronized void reschedule(Runnable task) {
        // After cancel(), no further attempt is scheduled, which ends the polling loop.
        if (_cancelled) return;
        _next_task = _scheduler.schedule(task, _polling_period.value, _polling_period.units.time_unit);
    }

    public synchronized void cancel() {
        _cancelled = true;
        // Passing false lets an attempt that is already running finish; reschedule() and
        // onSuccess() then see the flag and stop.
        _next_task.cancel(false);
    }

    public synchronized boolean isSuccessfull() {
        return _is_successfull;
    }

    public synchronized void setPollingPeriod(Duration period) {
        Assert.isNotNull(period);
        _polling_period = period;
    }

    synchronized void onSuccess() {
        // A success that arrives after cancel() is ignored, so the credentials are not stored.
        if (_cancelled) return;
        _is_successfull = true;
        SystemProperties.getInstance().setPortalCredentials(_credentials);

        AsyncUpdater.getInstance().closeDialog(_dialog);
    }

    private final ScheduledExecutorService _scheduler = WpiCore.getDefault().getBackgroundEventService();
    /**
     * With the default of 2 seconds, a new login attempt starts about 2 seconds after the previous
     * one finishes.
     */
    private Duration _polling_period = new Duration(2L, Duration.Unit.SECONDS);

    private Future<?> _next_task;
    private boolean _is_successfull = false;
    private boolean _cancelled = false;
    final FixedIdentity _credentials;
    private final Dialog _dialog;

}
