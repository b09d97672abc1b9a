/*
 * Opens the permalink named "get-loadtester" in the workbench's external browser; since nothing is
 * installed here, run always reports that no usable licence resulted.
 */
package com.dalvinia.plugin.wpicore.product;

import com.webperfcenter.trainer.model.SystemProperties;
import com.webperfcenter.util.Debug;
import com.webperfcenter.util.TextFactory;

import java.net.URL;

import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

/**
 * Opens the page where a Load Tester licence can be bought. No licence is installed by this.
 */
class OpenGetUrlOption extends LicenseAcquisitionOption
{
    OpenGetUrlOption()
    {
        super(TextFactory.getText("ApplicationModeDialog.get_license.LOADTESTER"));
    }

    @Override
    public boolean run(Shell shell)
    {
        try
        {
            PlatformUI.getWorkbench().getBrowserSupport().getExternalBrowser()
                .openURL(new URL(SystemProperties.getInstance().getPermlink("get-loadtester")));
        }
        catch (Exception e)
        {
            // A malformed URL or a browser that cannot open is only logged; the user sees nothing
            // and run still returns false.
            Debug.log.out("OpenGetUrlOption - failed to open browser", e);
        }
        return false;
    }
}
