/*
 * Adds two named proxy configurations to the shared ProxyConfigurationManager and asks a
 * local-context selector to show a named strategy. The strategy is expected back only while its
 * name is among the listed configurations.
 */
package com.dalvinia.plugin.wpicore.prefs.proxystrategy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.webperfcenter.browser.BrowserProxySettings;
import com.dalvinia.net.http.proxy.NamedProxySelectionStrategy;
import com.dalvinia.net.http.proxy.ProxyConfigurationManager;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;

/** The selector shows a named strategy as manual only when its configuration is listed. */
class ProxyStrategySelectorTest
{
    @Test
    void unlistedConfigurationIsNotShownAsChosen()
    {
        // The manager is one instance for the whole process, so whatever is added here is removed
        // again in the finally block to keep other tests from seeing it.
        ProxyConfigurationManager pcm = ProxyConfigurationManager.getInstance();
        BrowserProxySettings first = new BrowserProxySettings();
        first.setName("first proxy");
        BrowserProxySettings second = new BrowserProxySettings();
        second.setName("second proxy");
        pcm.addConfiguration(first);
        pcm.addConfiguration(second);
        Shell shell = new Shell(Display.getDefault());
        try
        {
            ProxyStrategySelector selector = ProxyStrategySelector.createLocalContextSelector(shell);
            selector.refreshSelections(new NamedProxySelectionStrategy("second proxy"));
            // A new strategy with the same name is expected to compare equal, so the check goes by
            // name, not by the instance that was passed in.
            assertEquals(new NamedProxySelectionStrategy("second proxy"), selector.getSelectedStrategy());
            selector.refreshSelections(new NamedProxySelectionStrategy("deleted proxy"));
            assertNull(selector.getSelectedStrategy());
        }
        finally
        {
            shell.dispose();
            pcm.delete(first);
            pcm.delete(second);
        }
    }
}
