/*
 * Installs licenses by serial as a task under a progress monitor. For each serial it asks the
 * portal database for an activated license key tied to the local user name, host name and user
 * license id. It hands the key bytes to PrivilegeManager and records one status per serial. Once
 * run has finished, getResult gives a combined status with a summary, and getInstalledLicenses
 * gives the serials that succeeded.
 */
package com.dalvinia.plugin.wpicore.privilege;

import com.webperfcenter.util.Debug;
import com.webperfcenter.util.TextFactory;
import com.peltanor.portal.common.database.PortalServiceDatabase;
import com.dalvinia.privilege.LicenseActivator;
import com.dalvinia.privilege.PrivilegeManager;
import com.dalvinia.privilege.UserIdentifier;
import com.dalvinia.util.ByteArrayBuffer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.operation.IRunnableWithProgress;

class LicenseInstaller implements IRunnableWithProgress {

	LicenseInstaller( Collection<String> serials, PortalServiceDatabase db ) {
		if ( serials == null ) {
			throw new NullPointerException( "serials" );
		}
		_serials = serials;
		if ( db == null ) {
			throw new NullPointerException( "db" );
		}
		_database = db;
		// Synchronized because run may execute on a worker thread while the caller reads the list
		// afterwards.
		_installed = Collections.synchronizedList( new ArrayList<String>( _serials.size() ) );
	}
	
	public List<String> getInstalledLicenses() {
		// A read-only view of the live list, not a copy.
		return Collections.unmodifiableList( _installed );
	}
	
	public void run( IProgressMonitor monitor ) {
		monitor.beginTask( TextFactory.getText( "LicenseInstallJob.task" ), _serials.size() );
		List<IStatus> results = new ArrayList<IStatus>( _serials.size() );
		String username = System.getProperty( "user.name" );
		String hostname = LicenseActivator.getHostName();
		int exit_code = IStatus.OK;
		int failed = 0;
		for ( String serial : _serials ) {
			// Cancellation is checked only before each serial, so an install already under way
			// finishes; the serials left over are counted as cancelled.
			if ( monitor.isCanceled() ) {
				exit_code = IStatus.CANCEL;
				break;
			}
			try {
				String uid = UserIdentifier.getUserLicenseId().toString();
				byte[] license = _database.getActivatedLicenseKey( serial, username, hostname, uid );
				PrivilegeManager.getInstance().replacePrivilegeSet( new ByteArrayBuffer( license ) );
				results.add( new Status( IStatus.OK, "com.dalvinia.wpicore", TextFactory.getText( "LicenseInstallJob.installed", serial ) ) );
				_installed.add( serial );
			}
			catch ( Exception ex ) {
				Debug.log.out( "LicenseInstallJob.run - unable to install license " + serial, ex );
				results.add( new Status( IStatus.ERROR, "com.dalvinia.wpicore", TextFactory.getText( "LicenseInstallJob.failed", serial ), ex ) );
				exit_code = IStatus.ERROR;
				++failed;
			}
			monitor.worked( 1 );
		}
		monitor.done();
		
		// Example: with 5 serials, 2 installed and 1 failed before cancellation, 5 - (2 + 1) = 2
		// are cancelled.
		int cancelled = _serials.size() - (_installed.size() + failed);
		StringBuilder message = new StringBuilder();
		if ( !_installed.isEmpty() ) {
			message.append( TextFactory.getText( "LicenseInstallJob.status_ok", Integer.valueOf( _installed.size() ) ) );
		}
		if ( failed > 0 ) {
			message.append( ' ' );
			message.append( TextFactory.getText( "LicenseInstallJob.status_failed", Integer.valueOf( failed ) ) );
		}
		if ( cancelled > 0 ) {
			message.append( ' ' );
			message.append( TextFactory.getText( "LicenseInstallJob.status_cancelled", Integer.valueOf( cancelled ) ) );
		}
		
		// The severity is the last one set: CANCEL if cancelled, otherwise ERROR if any install
		// failed, otherwise OK. trim drops the leading space when no license was installed.
		_result = new MultiStatus( "com.dalvinia.wpicore", exit_code, results.toArray( new IStatus[ results.size() ] ), message.toString().trim(), null );
	}
	
	public IStatus getResult() {
		return _result;
	}

	private final Collection<String> _serials;
	private final PortalServiceDatabase _database;
	
	private final List<String> _installed;
	/**
	 * volatile so the result written on the worker thread is visible to the thread that calls
	 * getResult.
	 */
	private volatile IStatus _result;

}
