/*
 * Finds license upgrades on the portal and offers them for install. run lists every license the
 * portal offers. For each one installed locally, it asks for an upgrade of the installed license
 * file to the current license version, then puts the upgrade in its place or drops the entry when
 * there is none. Licenses not installed stay as offered. findAndInstallUpdates runs this under a
 * busy cursor and opens the install dialog; scheduleAutomatedUpdateCheck runs it in the background
 * and holds the new-release check until it ends.
 */
package com.dalvinia.plugin.wpicore.privilege;

import com.webperfcenter.util.Debug;
import com.webperfcenter.util.TextFactory;
import com.peltanor.portal.common.database.PortalServiceDatabase;
import com.peltanor.portal.common.database.upgrades.LicenseMetaData2;
import com.dalvinia.net.http.auth.FixedIdentity;
import com.dalvinia.plugin.wpicore.WpiCore;
import com.dalvinia.plugin.wpicore.portal.CachedPortalClientSessionAccess;
import com.dalvinia.plugin.wpicore.portal.NewPortalClientAccessor;
import com.dalvinia.plugin.wpicore.portal.PortalClientAccess;
import com.dalvinia.plugin.wpicore.upgrade.NewReleaseChecker;
import com.dalvinia.plugin.wpicore.workbench.ActiveWindowShellProvider;
import com.dalvinia.privilege.CurrentLicenseVersion;
import com.dalvinia.privilege.PrivilegeManager;
import com.dalvinia.privilege.PrivilegeSet;
import com.dalvinia.util.Duration;
import com.dalvinia.util.ExceptionUtils;
import com.dalvinia.util.FileUtilities;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.ListIterator;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

public class LicenseUpgradeChecker implements IRunnableWithProgress {

	LicenseUpgradeChecker( PortalClientAccess client ) {
		_client_access = client;
	}
	
	/**
	 * Synchronized with getAvailableUpgrades, so a list built on a worker thread is seen complete
	 * by the reader.
	 */
	public synchronized void run( IProgressMonitor monitor ) throws InvocationTargetException, InterruptedException {
		monitor.beginTask( TextFactory.getText( "LicenseUpgradeChecker.looking_for_updates" ), IProgressMonitor.UNKNOWN );
		try {
			PortalServiceDatabase db = _client_access.getClient();
			// Copied into an ArrayList because the iterator below removes elements, which a
			// fixed-size Arrays.asList view does not allow.
			_updates = new ArrayList<LicenseMetaData2>( Arrays.asList( db.getAvailableLicenses2() ) );
			
			PrivilegeManager privilegemanager = PrivilegeManager.getInstance();
			
			for ( ListIterator<LicenseMetaData2> li = _updates.listIterator(); li.hasNext(); ) {
				if ( monitor.isCanceled() ) {
					// Cancellation aborts with InterruptedException and leaves the list partly
					// processed.
					throw new InterruptedException( "cancelled" );
				}
				LicenseMetaData2 licensemeta = li.next();

				PrivilegeSet installedlicense = privilegemanager.getPrivilegeSet( licensemeta.serial );
				if ( installedlicense == null ) {
					continue;
				}
				// The installed license's own encrypted file is sent, so the portal has the
				// license itself to upgrade.
				byte[] encryptedlicense = FileUtilities.loadFile( installedlicense.getSource().getFile() );
				LicenseMetaData2 update = db.getLicenseUpgrade2( encryptedlicense, CurrentLicenseVersion.get() );
				if ( update == null ) {
					li.remove();
				}
				else {
					li.set( update );
				}
			}
		}
		catch ( IOException ex ) {
			// I/O failures are wrapped so they reach the caller as InvocationTargetException.
			throw new InvocationTargetException( ex );
		}

		monitor.done();
	}

	synchronized List<LicenseMetaData2> getAvailableUpgrades() {
		// Null until run has assigned it.
		return _updates;
	}
	
	public static boolean findAndInstallUpdates( Shell shell, PortalClientAccess client, LicenseInstallListener listener ) {
		// Wraps the client unless it is already a CachedPortalClientSessionAccess, so one access
		// object serves both the check and the install dialog.
		if ( !(client instanceof CachedPortalClientSessionAccess) ) {
			client = new CachedPortalClientSessionAccess( client );
		}
		
		try {
			LicenseUpgradeChecker checker = new LicenseUpgradeChecker( client );
			// Blocks until the checker ends; any exception, cancellation included, leads to the
			// error dialog below and a false return.
			PlatformUI.getWorkbench().getProgressService().busyCursorWhile( checker );
			Collection<LicenseMetaData2> updates = checker.getAvailableUpgrades();
			if ( updates.isEmpty() ) {
				MessageDialog.openInformation( shell, TextFactory.getText( "LicenseUpgradeChecker.no_updates.title" ), TextFactory.getText( "LicenseUpgradeChecker.no_updates.message" ) );
				return false;
			}
			else {
				LicenseInstallDialog dialog = LicenseInstallDialog.createLicenseUpgradeSearchResultsDialog( shell, updates, client.getClient(), listener );
				// True only if the dialog closed with OK, which happens once install is pressed,
				// whatever the install outcome.
				return dialog.open() == LicenseInstallDialog.OK;
			}
		}
		catch ( Exception ex ) {
			Debug.log.out( "LicenseUpgradeChecker.findAndInstallUpdates() - unable to find updates:", ex );
			IStatus status = new Status( IStatus.ERROR, "com.dalvinia.wpicore", ExceptionUtils.getMessageForUser( ex ), ex );
			ErrorDialog.openError( shell, null, null, status );
			return false;
		}
	}
	
	public static void scheduleAutomatedUpdateCheck( final FixedIdentity portalid ) {
		// The pending new-release check is cancelled and its delay kept (null if none was
		// pending), so it can be rescheduled once the license check ends.
		final Duration newrelease = NewReleaseChecker.cancel();
		WpiCore.getDefault().getBackgroundEventService().submit( new Runnable() {

			public void run() {
				CachedPortalClientSessionAccess client = new CachedPortalClientSessionAccess( new NewPortalClientAccessor( portalid, true ) );
				LicenseUpgradeChecker checker = new LicenseUpgradeChecker( client );

				try {
					// NullProgressMonitor never reports cancellation, so the check runs to the end
					// unless it fails.
					checker.run( new NullProgressMonitor() );
					final Collection<LicenseMetaData2> updates = checker.getAvailableUpgrades();
					if ( updates.isEmpty() ) {
						rescheduleNewReleaseCheck();
						return;
					}
					
					final PortalServiceDatabase servicedb = client.getClient();
					// The dialog must be built on the UI thread; because it blocks on open,
					// rescheduling waits until the user has closed it.
					PlatformUI.getWorkbench().getDisplay().asyncExec( new Runnable() {

						public void run() {
							LicenseInstallDialog.createLicenseUpgradeSearchResultsDialog( ActiveWindowShellProvider.INSTANCE.getShell(), updates, servicedb, null ).open();
							rescheduleNewReleaseCheck();
						}} );
				}
				catch ( Exception ex ) {
					Debug.log.out( "LicenseUpgradeChecker.scheduleAutomatedUpdateCheck() - unable to check for updates:", ex );
					rescheduleNewReleaseCheck();
				}
			}
			
			void rescheduleNewReleaseCheck() {
				if ( newrelease == null ) {
					return;
				}
				// Called on each exit path: when there are no updates, after the dialog closes,
				// and on failure.
				NewReleaseChecker.scheduleIn( newrelease.value, newrelease.units.time_unit );
			}
		} );
	}

	
	private List<LicenseMetaData2> _updates;
	private final PortalClientAccess _client_access;
}
