/*
 * A license rule that accepts a privilege set only if it has a privilege named "dynamic";
 * otherwise it shows a localized information dialog.
 */
package com.dalvinia.plugin.wpicore.prefs.license;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.privilege.PrivilegeSet;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;

public class LicenseIsPro implements LicenseRule {
	public boolean isLicenseApplicable(PrivilegeSet license) {
		return license.getPrivilege("dynamic") != null;
	}

	public void notifyLicenseInapplicable(Shell shell) {
		MessageDialog.openInformation(
	    	    shell,
	    	    TextFactory.getText("LicenseIsPro.title"),
	    	    TextFactory.getText("LicenseIsPro.message"));
	}
}
