/*
 * Tries to fetch and install an existing license from the portal. It reports success only if
 * something changed and at least one valid load tester license now exists. Without stored
 * credentials, it first shows a registration dialog and reuses that dialog's portal client through
 * a cached session; cancelling that dialog returns false.
 */
package com.dalvinia.plugin.wpicore.product;

import com.webperfcenter.trainer.model.SystemProperties;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.net.http.auth.FixedIdentity;
import com.dalvinia.plugin.wpicore.portal.AccountActionDialog;
import com.dalvinia.plugin.wpicore.portal.CachedPortalClientSessionAccess;
import com.dalvinia.plugin.wpicore.portal.NewPortalClientAccessor;
import com.dalvinia.plugin.wpicore.portal.PortalClientAccess;
import com.dalvinia.plugin.wpicore.privilege.LicenseUpgradeChecker;
import com.dalvinia.privilege.PrivilegeManager;

import org.eclipse.swt.widgets.Shell;

class DownloadExistingLicenseOption extends LicenseAcquisitionOption
	{
	DownloadExistingLicenseOption()
		{
		super(TextFactory.getText("ApplicationModeDialog.download_license.LOADTESTER"));
		}

	@Override
	public boolean run(Shell shell) 
		{
		FixedIdentity id = SystemProperties.getInstance().getPortalCredentials();

		PortalClientAccess client;
		
		if (id == null)
			{
			AccountActionDialog dialog = AccountActionDialog.createProModeRegistrationDialog(shell);

			// Any non-zero result means the registration was not completed.
			if (dialog.open() != 0)
				return false;
			
			client =
				new CachedPortalClientSessionAccess(
					NewPortalClientAccessor.createDefault(), dialog.peekPortalClient());
			}
		else
			{
			client = new NewPortalClientAccessor(id);
			}

		boolean changed = LicenseUpgradeChecker.findAndInstallUpdates(shell, client, null);
		
		// An update that installs nothing valid, or valid licenses with no change, both count as
		// failure.
		return (changed && PrivilegeManager.getInstance().numberOfValidLoadTesterLicenses() > 0);
		}
	}
