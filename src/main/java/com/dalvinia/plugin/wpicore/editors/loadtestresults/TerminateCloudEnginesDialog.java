/*
 * Yes/no confirmation, built on RememberChoiceDialog, for terminating active cloud engines either
 * at test end or at shutdown. The key passed as when is the settings key and picks the description
 * text. Accepting logs the choice and asks the cloud engine manager to terminate all active
 * instances, opening an error dialog for each instance whose termination fails. Cancelling logs
 * the choice and defers to the base action.
 */
package com.dalvinia.plugin.wpicore.editors.loadtestresults;

import com.webperfcenter.trainer.controller.engines.CloudAccountConfiguration;
import com.webperfcenter.trainer.controller.engines.CloudAccounts;
import com.webperfcenter.trainer.controller.engines.CloudEngineStateManager;
import com.webperfcenter.trainer.controller.engines.EngineConfigurationManager;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.plugin.wpicore.dialogs.RememberChoiceDialog;

import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.swt.widgets.Shell;

public class TerminateCloudEnginesDialog extends RememberChoiceDialog
{
    /**
     * Values for the when argument. getDialogDescription compares the key only with AT_TEST_END,
     * so any other key gets the shutdown text.
     */
    public static final String AT_TEST_END = "c.w.p.w.e.l.TerminateCloudEnginesDialog.AT_TEST_END"; //$NON-NLS-1$
    public static final String AT_SHUTDOWN = "c.w.p.w.e.l.TerminateCloudEnginesDialog.AT_SHUTDOWN"; //$NON-NLS-1$
    
    public TerminateCloudEnginesDialog(Shell s, String when)
    {
        super(s, when);
    }

    @Override
    protected void performOkAction()
    {
        CloudAccounts.log.out("User accepted cloud engine termination : " + getSettingsKey()); //$NON-NLS-1$
        // The listener is called for each instance whose termination fails, with the failing
        // account configuration and exception.
        EngineConfigurationManager.INSTANCE.getCloudEngineManager().terminateActiveCloudInstances(
                new CloudEngineStateManager.TerminationFailureListener()
                {
                    @Override
                    protected void instanceTerminationFailed(CloudAccountConfiguration connection,
                            Exception ex)
                    {
                        // The base handling runs before the error dialog, so it is not skipped
                        // when the user sees the message.
                        super.instanceTerminationFailed(connection, ex);
                        // The error dialog is parented to this dialog's shell, and its message
                        // names the failing connection.
                        ErrorDialog.openError(TerminateCloudEnginesDialog.this.getShell(),
                                null,
                                TextFactory.getText(
                                        "WpiCore.shutdowncloudengines.failure", //$NON-NLS-1$
                                        new Object[]{connection}),
                                new Status(Status.ERROR, "com.dalvinia.wpicore", null, ex)); //$NON-NLS-1$
                    }
                }
                );
    }

    @Override
    protected void performCancelAction()
    {
        CloudAccounts.log.out("User cancelled cloud engine termination : " + getSettingsKey()); //$NON-NLS-1$
        // Only logging is added; the base class still performs the cancel behaviour.
        super.performCancelAction();
    }

    @Override
    protected boolean isYesNo()
    {
        return true;
    }
    
    @Override
    protected String getDialogDescription()
    {
        if (getSettingsKey().equals(AT_TEST_END))
        {
            return TextFactory.getText("TerminateCloudEnginesDialog.description.at_end"); //$NON-NLS-1$
        }
        else
        {
            return TextFactory.getText("TerminateCloudEnginesDialog.description.at_shutdown"); //$NON-NLS-1$
        }
    }
    
    @Override
    protected int getDefaultMessageType()
    {
        return 1;
    }

}
