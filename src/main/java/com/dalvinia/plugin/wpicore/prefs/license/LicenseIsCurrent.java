/*
 * A license rule that accepts only a privilege set that is neither expired nor obsolete; otherwise
 * it shows a localized information dialog.
 */
package com.dalvinia.plugin.wpicore.prefs.license;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.privilege.PrivilegeSet;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;

public class LicenseIsCurrent implements LicenseRule {
	public boolean isLicenseApplicable(PrivilegeSet license) {
		return !license.isExpired() && !license.isObsolete();
	}

	public void notifyLicenseInapplicable(Shell shell) {
		MessageDialog.openInformation(
    	    shell,
    	    TextFactory.getText("LicenseIsCurrent.title"),
    	    TextFactory.getText("LicenseIsCurrent.message"));
	}
}
