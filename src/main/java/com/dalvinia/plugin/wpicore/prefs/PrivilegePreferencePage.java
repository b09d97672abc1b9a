/*
 * Fills the table, button and details layout of a WPPreferencePage with a LicenseSettingsEditor,
 * which is given the page itself and a LicenseIsCurrent check.
 */
package com.dalvinia.plugin.wpicore.prefs;

import com.dalvinia.plugin.wpicore.prefs.license.LicenseIsCurrent;
import com.dalvinia.plugin.wpicore.prefs.license.LicenseSettingsEditor;
import com.dalvinia.swt.PreferenceWidget;

import org.eclipse.swt.widgets.Composite;

/**
 * The licences page: the installed licences, their import, activation, removal and backup.
 */
public class PrivilegePreferencePage extends WPPreferencePage
{
    public static final String ID = "com.dalvinia.plugin.wpicore.prefs.privilege";

    protected PreferenceWidget createEditor(Composite parent)
    {
        // A new editor and a new check are made each time the page's contents are created.
        return new LicenseSettingsEditor(this, parent, new LicenseIsCurrent());
    }
}
