/*
 * Registers with the Recorder as a transaction listener and turns the first transaction failure
 * seen for a testcase into a warning dialog. The last testcase warned for is shared state, checked
 * and set under the object's lock; the other transaction callbacks are ignored. awaitFailures must
 * be called before any warning can appear.
 */
package com.dalvinia.plugin.wpicore.recording;

import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.trainer.recorder.Recorder;
import com.webperfcenter.util.Error;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.io.ChannelConnectionHandler;
import com.dalvinia.net.http.io.TransactionListener;
import com.dalvinia.plugin.wpicore.workbench.WorkbenchUtils;
import com.dalvinia.plugin.wpicore.workbench.WorkbenchWindowTask;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.ui.IWorkbenchWindow;

/**
 * Alerts the user, once per recording, when a transaction made through the recorder fails.
 */
public class RecordingFailureListener implements TransactionListener
{
    /** Starts listening to the recorder. */
    public void awaitFailures()
    {
        Recorder.getInstance().addTransactionListener(this);
    }

    public void transactionFailure(HttpTransaction txn, ChannelConnectionHandler connection, final Error error)
    {
        // Read before taking the lock; only the comparison and the update below have to happen
        // together.
        HTTPTestCase testcase = Recorder.getInstance().getCurrentTestcase();
        synchronized (this)
        {
            // Example: the first failure on testcase A warns; later failures on A return here
            // until a failure occurs while B is current. While the current testcase is null and
            // nothing was warned yet, it equals the initial null and nothing is shown.
            if (testcase == _warned_for)
                return;
            _warned_for = testcase;
        }
        WorkbenchUtils.asyncRunInActiveWindow(new WorkbenchWindowTask()
        {
            public void run(IWorkbenchWindow window)
            {
                MessageDialog.openWarning(window.getShell(), TextFactory.getText("RecordingFailureListener.title"),
                    TextFactory.getText("RecordingFailureListener.message", new Object[]{error.getDescription()}));
            }
        });
    }

    public void requestStarted(HttpTransaction txn, ChannelConnectionHandler connection)
    {
    }

    public void requestCompleted(HttpTransaction txn, ChannelConnectionHandler connection)
    {
    }

    public void responseStarted(HttpTransaction txn, ChannelConnectionHandler connection)
    {
    }

    public void responseCompleted(HttpTransaction txn, ChannelConnectionHandler connection)
    {
    }

    public void transactionRestartedForCAN(HttpTransaction txn, ChannelConnectionHandler connection)
    {
    }

    private HTTPTestCase _warned_for;
}
