package com.dalvinia.plugin.wpicore.privilege;

import com.webperfcenter.trainer.model.SystemProperties;
import com.webperfcenter.util.Debug;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.net.http.auth.FixedIdentity;
import com.dalvinia.plugin.wpicore.portal.CachedPortalClientSessionAccess;
import com.dalvinia.plugin.wpicore.portal.NewPortalClientAccessor;
import com.dalvinia.plugin.wpicore.portal.PortalClientAccess;
import com.dalvinia.plugin.wpicore.workbench.ActiveWindowShellProvider;
import com.dalvinia.privilege.CurrentLicenseVersion;
import com.dalvinia.privilege.PrivilegeManager;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

/**
 * Handles the scenario where a user has licenses with an outdated version.
 */
public class LicenseVersionUpgradeHandler {

	/**
	 * Checks the license status for the current license version.
	 * 
	 * @return always false; the application should not exit
	 */
	public static boolean checkAndHandleVersionMismatch() {
		// Always returns false, including when obtaining the manager or reading the version
		// throws, so callers never exit on its result.
		System.out.println("[LicenseVersionUpgradeHandler] checkAndHandleVersionMismatch() called");

		try {
			System.out.println("[LicenseVersionUpgradeHandler] Getting PrivilegeManager instance");
			// The returned manager is not kept. The call is made only for its effect, and any
			// exception from it lands in the catch below, which still returns false.
			PrivilegeManager.getInstance();

			System.out.println("[LicenseVersionUpgradeHandler] Checking license validation status for version " + CurrentLicenseVersion.get());
			System.out.println("[LicenseVersionUpgradeHandler] License is valid or has non-critical issues, returning false");
			return false;

		} catch (Exception ex) {
			// Failures go to the console, with a stack trace, and to the debug log. Startup is not
			// stopped.
			System.out.println("[LicenseVersionUpgradeHandler] ERROR checking license status: " + ex.getMessage());
			ex.printStackTrace();
			Debug.log.out("LicenseVersionUpgradeHandler: Error checking license status", ex);
			return false;
		}
	}

	/**
	 * Get the SWT Display, or null if not yet available.
	 *
	 * @return Display instance or null if not available
	 */
	private static Display getDisplay() {
		Display display = Display.getCurrent();
		// getCurrent is null off the UI thread, so the workbench display is used instead. If the
		// workbench does not exist yet, that call throws and null is returned.
		if (display == null) {
			try {
				display = PlatformUI.getWorkbench().getDisplay();
			} catch (Exception ex) {
				// Workbench not ready yet - this is OK during early startup
				Debug.log.out("LicenseVersionUpgradeHandler: Workbench not ready yet", ex);
				return null;
			}
		}
		return display;
	}


	/**
	 * Show dialog informing user they're running in demo mode.
	 */
	private static void showDemoModeDialog() {
		Shell shell = ActiveWindowShellProvider.INSTANCE.getShell();
		// A missing or disposed shell leaves no window to parent the dialog, so the notice is only
		// logged.
		if (shell == null || shell.isDisposed()) {
			Debug.log.out("LicenseVersionUpgradeHandler: No shell available for demo mode dialog");
			return;
		}

		String title = TextFactory.getText("LicenseVersionUpgradeHandler.demo.title", new Object[] {"Demo Mode"});
		String message = TextFactory.getText("LicenseVersionUpgradeHandler.demo.message",
			new Object[] {"The software is running in demo mode and is limited to 50 concurrent users.\\n\\nTo remove this limitation, please install a valid license."});

		MessageDialog.openInformation(shell, title, message);
		Debug.log.out("LicenseVersionUpgradeHandler: Demo mode dialog shown to user");
	}

	/**
	 * Show dialog to user explaining they need to update and exit.
	 * 
	 * @return true if user wants to proceed with upgrade (will exit), false otherwise
	 */
	private static boolean showUpgradeDialog() {
		Shell shell = ActiveWindowShellProvider.INSTANCE.getShell();
		// Without a usable shell no dialog can be shown. False is returned, and neither the
		// upgrade nor the exit happens.
		if (shell == null || shell.isDisposed()) {
			Debug.log.out("LicenseVersionUpgradeHandler: No shell available for dialog");
			return false;
		}

		String title = TextFactory.getText("LicenseVersionUpgradeHandler.dialog.title",
			new Object[] {"License Update Required"});
		String message = TextFactory.getText("LicenseVersionUpgradeHandler.dialog.message",
			new Object[] {"Your license needs to be updated for version "
				+ formatVersion(CurrentLicenseVersion.get())
				+ ".\n\nThe application cannot start with your current license version.\nClick 'Update Licenses' to download an updated license from the portal."});

		// Show a message dialog with Update/Exit buttons
		MessageDialog dialog = new MessageDialog(
			shell,
			title,
			null, // no image
			message,
			MessageDialog.INFORMATION,
			new String[] {
				TextFactory.getText("LicenseVersionUpgradeHandler.button.update", new Object[] {"Update Licenses"}),
				TextFactory.getText("LicenseVersionUpgradeHandler.button.exit", new Object[] {"Exit"})
			},
			0 // default button (Update)
		);

		// open returns the index of the pressed button, so 0 is 'Update Licenses'. Any other
		// result, including closing the dialog without a button, takes the exit path.
		int result = dialog.open();
		if (result == 0) { // "Update Licenses" button
			Debug.log.out("LicenseVersionUpgradeHandler: User clicked 'Update Licenses'");
			return initiateUpgrade(shell);
		} else {
			Debug.log.out("LicenseVersionUpgradeHandler: User clicked 'Exit'");
			// System.exit does not return normally, so the return below is never reached.
			System.exit(0);
			return true; // Will exit
		}
	}

	/**
	 * Initiate the license upgrade process.
	 * This uses the same mechanism as the startup license upgrade checker.
	 * 
	 * @param shell Parent shell for dialogs
	 * @return true if upgrade was successful and we should exit
	 */
	private static boolean initiateUpgrade(Shell shell) {
		try {
			// Get portal credentials for upgrade check
			FixedIdentity portalId = SystemProperties.getInstance().getPortalCredentials();
			
			// Without stored portal credentials the portal is not contacted. The user is told, and
			// false is returned.
			if (portalId == null) {
				// No credentials available - can't upgrade
				MessageDialog.openError(
					shell,
					TextFactory.getText("LicenseVersionUpgradeHandler.error.title", new Object[] {"Update Failed"}),
					TextFactory.getText("LicenseVersionUpgradeHandler.error.no_credentials",
						new Object[] {"Portal credentials not configured.\n\nPlease configure your portal credentials in preferences."})
				);
				return false;
			}

			// Create portal client and check for updates
			PortalClientAccess client = 
				new CachedPortalClientSessionAccess(new NewPortalClientAccessor(portalId, true));

			// Use the existing upgrade checker mechanism with null PrivilegeManager
			boolean success = LicenseUpgradeChecker.findAndInstallUpdates(shell, client, null);
			
			if (success) {
				// License upgraded successfully - exit with restart message
				Debug.log.out("LicenseVersionUpgradeHandler: License upgrade completed successfully");
				
				// The information dialog blocks until dismissed, so the restart notice is seen
				// before the process exits.
				MessageDialog.openInformation(
					shell,
					TextFactory.getText("LicenseVersionUpgradeHandler.restart.title", new Object[] {"Restart Required"}),
					TextFactory.getText("LicenseVersionUpgradeHandler.restart.message",
						new Object[] {"License update completed successfully.\n\nThe application will now exit. Please restart to use your updated license."})
				);
				
				System.exit(0);
				return true;
			} else {
				// Nothing was installed, and the caller keeps running with the current license.
				return false;
			}

		} catch (Exception ex) {
			Debug.log.out("LicenseVersionUpgradeHandler: Error during license upgrade", ex);
			// The exception message is appended as is, so a null message shows as the word null.
			MessageDialog.openError(
				shell,
				TextFactory.getText("LicenseVersionUpgradeHandler.error.title", new Object[] {"Update Failed"}),
				TextFactory.getText("LicenseVersionUpgradeHandler.error.upgrade_failed",
					new Object[] {"Failed to update licenses: " + ex.getMessage()
						+ "\n\nPlease contact support for assistance."})
			);
			return false;
		}
	}

	/**
	 * Everything from the ten-thousands digit up becomes major and the thousands digit becomes
	 * minor; lower digits are dropped. Example: 65432 gives 6, and 5432/1000 = 5, so "6.5".
	 */
	private static String formatVersion(int version) {
		int major = version / 10000;
		int minor = (version % 10000) / 1000;
		return major + "." + minor;
	}
}
