/*
 * An acquisition option whose run hands the user's licence import to LicenseSettingsEditor with
 * two rules, Pro and current, and reports success only when a valid load-testing licence is
 * installed afterwards.
 */
package com.dalvinia.plugin.wpicore.product;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.plugin.wpicore.prefs.license.LicenseIsCurrent;
import com.dalvinia.plugin.wpicore.prefs.license.LicenseIsPro;
import com.dalvinia.plugin.wpicore.prefs.license.LicenseRule;
import com.dalvinia.plugin.wpicore.prefs.license.LicenseSettingsEditor;
import com.dalvinia.privilege.PrivilegeManager;

import java.util.Arrays;

import org.eclipse.swt.widgets.Shell;

/**
 * Imports a licence file the user picks; it must be a current Pro licence.
 */
class ImportLicenseOption extends LicenseAcquisitionOption
{
    ImportLicenseOption()
    {
        super(TextFactory.getText("ApplicationModeDialog.import_license.LOADTESTER"));
    }

    @Override
    public boolean run(Shell shell)
    {
        boolean imported = LicenseSettingsEditor.importLicense(shell, Arrays.<LicenseRule>asList(new LicenseIsPro(), new LicenseIsCurrent()));
        // Both must hold: an import that went through but left no valid load-testing licence still
        // returns false, and the count is not asked at all when the import failed.
        return imported && PrivilegeManager.getInstance().numberOfValidLoadTesterLicenses() > 0;
    }
}
