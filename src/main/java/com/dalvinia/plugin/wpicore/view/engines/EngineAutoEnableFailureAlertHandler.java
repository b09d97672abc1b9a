/*
 * Shows a warning dialog when an engine or server monitor fails to start automatically. initialize
 * registers the listener first and only then enables the saved engines, so failures during startup
 * are caught. Server monitor failures use a callback instead, but both kinds end up in the same
 * alert method.
 */
package com.dalvinia.plugin.wpicore.view.engines;

import com.webperfcenter.trainer.controller.engines.EngineActivationListenerAdapter;
import com.webperfcenter.trainer.controller.engines.EngineConfiguration;
import com.webperfcenter.trainer.controller.engines.EngineConfigurationManager;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.plugin.wpicore.workbench.WorkbenchUtils;
import com.dalvinia.plugin.wpicore.workbench.WorkbenchWindowTask;
import com.dalvinia.servers.ServerMonitorConfigurationManager;
import com.dalvinia.util.ExceptionUtils;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.ui.IWorkbenchWindow;

/**
 * Tells the user when an engine or server monitor that was to be enabled automatically (at start)
 * could not be; initialize() listens, then enables the engines and monitors saved enabled.
 */
public class EngineAutoEnableFailureAlertHandler extends EngineActivationListenerAdapter
{
    public static void initialize()
    {
        // The listener must be in place before enableSavedEngines runs, or failures during that
        // call would go unreported.
        EngineConfigurationManager.INSTANCE.addListener(new EngineAutoEnableFailureAlertHandler());
        EngineConfigurationManager.INSTANCE.enableSavedEngines();
        // Server monitors report failures through this lambda rather than a listener. The alert
        // names the configuration and gives a message made readable for the user.
        ServerMonitorConfigurationManager.INSTANCE.enableSavedConfigurations((config, e) -> alert(TextFactory.getText("ServerAutoEnableFailure.title"),
            TextFactory.getText("ServerAutoEnableFailure.message", new Object[]{config, ExceptionUtils.getMessageForUser(e)})));
    }

    @Override
    public void engineAutoActivationFailed(final EngineConfiguration config, final Exception e)
    {
        alert(TextFactory.getText("EngineAutoEnableFailure.title"),
            TextFactory.getText("EngineAutoEnableFailure.message", new Object[]{config, ExceptionUtils.getMessageForUser(e)}));
    }

    private static void alert(final String title, final String message)
    {
        // The dialog is queued to the active workbench window. This lets callers on background
        // threads raise an alert without touching the UI directly.
        WorkbenchUtils.asyncRunInActiveWindow(new WorkbenchWindowTask()
        {
            public void run(IWorkbenchWindow window)
            {
                MessageDialog.openWarning(window.getShell(), title, message);
            }
        });
    }
}
