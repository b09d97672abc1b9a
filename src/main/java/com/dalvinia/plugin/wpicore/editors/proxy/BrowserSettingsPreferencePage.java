package com.dalvinia.plugin.wpicore.editors.proxy;

import com.dalvinia.plugin.wpicore.prefs.WPPreferencePage;
import com.dalvinia.swt.PreferenceWidget;
import com.webperfcenter.browser.BrowserConfigurationManager;

import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

/**
 * The browsers page: the browsers recorded with, their paths and their recording settings.
 */
public class BrowserSettingsPreferencePage extends WPPreferencePage
{
    protected PreferenceWidget createEditor(Composite parent)
    {
        // the editor lays its details out on a seven-column grid
        getDetailsArea().setLayout(new GridLayout(7, false));
        return new BrowserSettingsEditor(this, parent);
    }

    /** Applies the editor, then saves the browsers as edited (default, added, deleted). */
    public boolean performOk()
    {
        if (!super.performOk())
        {
            return false;
        }
        BrowserConfigurationManager.getInstance().saveBrowsers();
        return true;
    }

    /** The browsers as saved. */
    protected void revert()
    {
        BrowserConfigurationManager.getInstance().reload();
    }
}
