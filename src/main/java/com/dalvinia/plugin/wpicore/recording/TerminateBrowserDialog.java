/*
 * Before a browser is launched, checks whether that browser is already running and, if so, shows a
 * blocking warning offering Terminate, Ignore or Cancel. While the dialog is open, a background
 * ActiveBrowserMonitor polls the browser and closes the dialog itself once no active browser is
 * reported. It keeps polling only while the dialog field is non-null. Pressing Terminate runs the
 * platform process killer on a background executor but leaves the dialog open, and it switches the
 * target to forceful mode and relabels the button, so a second press escalates. open reports
 * whether the launch may go ahead.
 */
package com.dalvinia.plugin.wpicore.recording;

import com.webperfcenter.browser.Browser;
import com.webperfcenter.trainer.server.SystemFactory;
import com.webperfcenter.util.Debug;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.plugin.wpicore.utils.CoreThreadUtils;
import com.dalvinia.process.ProcessKillerTarget;
import com.dalvinia.swt.async.BackgroundPollingThread;
import com.dalvinia.swt.async.MessageDialogUpdate;

import java.io.File;
import java.io.IOException;
import java.util.Set;

import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

public class TerminateBrowserDialog {

    public TerminateBrowserDialog(Browser browser, boolean real_browser) {
        _browser = browser;
        _real_browser = real_browser;
        // The kill target is the browser's executable path, and it is shared across button presses
        // so its forceful setting can be raised later.
        _task_to_terminate = new ProcessKillerTarget(new File(browser.getPath()),false);
    }

    /**
     * Open the terminate dialog, if necessary.
     *
     * @return true if it is okay to continue launching the browser (whether or not the dialog was needed), false if the user canceled
     */
    public boolean open() {
        // No dialog is shown when the browser is not active, or when it allows configuration while
        // running for the given real-browser flag.
        if( !ActiveBrowserMonitor.isActive(_browser) || _browser.allowConfigureWhileRunning(_real_browser) )
            return true;//no dialog needed
        // Throws IllegalStateException when the platform offers no process killer, since Terminate
        // could not work.
        if( SystemFactory.getInstance().getSystem().getProcessKiller() == null )
            throw new IllegalStateException("cannot open terminate dialog on this platform");
        // The dialog must exist before the monitor starts, because keepLooping tests
        // _waiting_to_terminate. Without it, polling would end at once.
        createDialog();
        BackgroundPollingThread.runInBackground(new ActiveBrowserMonitor(_browser){
            public void changed(Set<Browser> is_active) {
                // Closes the dialog only once, then nulls the field, which also makes keepLooping
                // return false and ends the polling.
                if( is_active.size() == 0 && _waiting_to_terminate != null ) {
                    _waiting_to_terminate.close();
                    _waiting_to_terminate = null;
                }
            }
            protected boolean keepLooping() {
                return _waiting_to_terminate != null;
            }
        });
        // Blocks until the dialog closes, because setBlockOnOpen(true) was set. If the monitor
        // closes it, no button has set a return code, so JFace Window's default OK (0) comes back.
        // That equals TERMINATE, so the launch proceeds.
        final int result = _waiting_to_terminate.open();
        // Cancel (2), or a window closed by the user, blocks the launch.
        return result == TERMINATE_DIALOG_OPTION_TERMINATE || result == TERMINATE_DIALOG_OPTION_IGNORE; //cancel or closing the dialog does not launch
    }

    private MessageDialog createDialog() {
        _waiting_to_terminate = new MessageDialog(
                PlatformUI.getWorkbench().getModalDialogShellProvider().getShell(),
                TextFactory.getText("StartRecordingDialog2.already_running"),
                null,
                TextFactory.getText("StartRecordingDialog2.wait.message"),
                MessageDialog.WARNING,
                new String[] { TextFactory.getText("StartRecordingDialog2.wait.terminate_button"), TextFactory.getText("Ignore"), IDialogConstants.CANCEL_LABEL},
                TERMINATE_DIALOG_OPTION_CANCEL
        ){
            // Only Terminate is intercepted. Ignore and Cancel close the dialog normally through
            // super with their index as the return code.
            protected void buttonPressed(int result_code) {
                if( result_code != TERMINATE_DIALOG_OPTION_TERMINATE ) {
                    super.buttonPressed(result_code);
                    return;
                }

                // A clone is killed so that the background task uses the forceful setting as of
                // this press, even though setForceful below changes the shared target.
                final ProcessKillerTarget active_killer = _task_to_terminate.clone();
                // The shell is captured on the UI thread so the background task can parent its
                // error dialog to it.
                final Shell dialog_shell = getShell();
                CoreThreadUtils.getBackgroundTaskExecutorService().submit(new Runnable() {
                    public void run() {
                        try {
                            // The kill may take time, so it runs on the background executor and
                            // keeps the UI thread free.
                            SystemFactory.getInstance().getSystem().getProcessKiller().kill(active_killer);
                        } catch (IOException ex) {
                            Debug.log.out("StartRecordingDialog2$BrowserChoice - unable to terminate existing browser", ex);
                            MessageDialogUpdate.openError(
                                    dialog_shell,
                                    null,
                                    TextFactory.getText("StartRecordingDialog2.wait.terminate_failed"),
                                    new Status(Status.ERROR,"com.dalvinia.wpicore", ex.getLocalizedMessage(), ex)
                            );
                        }
                    }
                });
                // After the first press the target is forceful: the first press uses the
                // non-forceful kill, and later presses use the forceful one.
                _task_to_terminate.setForceful(true);//use the force kill method on the next button press
                // The button label grows, so the button bar is laid out again to fit the new text.
                getButton(result_code).setText(TextFactory.getText("StartRecordingDialog2.wait.force_terminate_button"));
                ((Composite)getButtonBar()).layout();
            }
        };
        // Blocking is required so that open can read the result directly from
        // _waiting_to_terminate.open().
        _waiting_to_terminate.setBlockOnOpen(true);
        return _waiting_to_terminate;
    }
    /**
     * Set by createDialog and nulled by the monitor after it closes the dialog. While non-null,
     * the monitor keeps polling.
     */
    private MessageDialog _waiting_to_terminate = null;
    private ProcessKillerTarget _task_to_terminate;
    private Browser _browser;
    private boolean _real_browser;

    /**
     * These values are the button indices, matching the order of the label array in createDialog.
     */
    static final int TERMINATE_DIALOG_OPTION_TERMINATE = 0;
    static final int TERMINATE_DIALOG_OPTION_IGNORE = 1;
    static final int TERMINATE_DIALOG_OPTION_CANCEL = 2;
}
