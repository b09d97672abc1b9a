/*
 * Preference page for the named proxy settings: createEditor builds a ProxySettingsEditor on a
 * seven-column details grid, and revert restores the proxies through the shared
 * ProxyConfigurationManager.
 */
package com.dalvinia.plugin.wpicore.editors.proxy;

import com.dalvinia.net.http.proxy.ProxyConfigurationManager;
import com.dalvinia.plugin.wpicore.prefs.WPPreferencePage;
import com.dalvinia.swt.PreferenceWidget;

import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

/**
 * The proxies page: the named proxy settings the recording browsers use.
 */
public class ProxySettingsPreferencePage extends WPPreferencePage
{
    protected PreferenceWidget createEditor(Composite parent)
    {
        // the editor lays its details out on a seven-column grid
        getDetailsArea().setLayout(new GridLayout(7, false));
        return new ProxySettingsEditor(this, parent);
    }

    /** The proxies as saved, the stored default told to the listeners again. */
    protected void revert()
    {
        ProxyConfigurationManager.getInstance().upgradeConfigurations(null);
        // Runs after the configurations are restored, so the default browser proxy settings come
        // from the restored state.
        ProxyConfigurationManager.getInstance().initDefaultBrowserProxySettings();
    }
}
