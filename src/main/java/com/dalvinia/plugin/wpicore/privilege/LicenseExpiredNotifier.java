/*
 * Shows a dialog telling the user that a license has expired. The title-area message names the
 * serial and the expiry time, and the body shows a longer fixed text. The static listener factory
 * is the entry point: when an expiry is reported, it queues the dialog onto the workbench UI
 * thread and opens it over the active window.
 */
package com.dalvinia.plugin.wpicore.privilege;

import com.webperfcenter.util.DateUtil;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.plugin.wpicore.dialogs.WpiTitleAreaDialog;
import com.dalvinia.privilege.LicenseExpiredListener;
import com.dalvinia.privilege.PrivilegeSet;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

public class LicenseExpiredNotifier extends WpiTitleAreaDialog {

	public LicenseExpiredNotifier( Shell shell, PrivilegeSet license ) {
		super( shell );
		// The message is built once, here, from the license passed in, so later changes to that
		// license do not reach the dialog.
		setDefaultMessage( TextFactory.getText( "LicenseExpiredNotifier.message", license.getSerial(), DateUtil.toDateTimeString( license.getExpiration() ) ) );
	}

	@Override
	protected Control createDialogAreaControl( Composite parent ) {
		Composite body = new Composite( parent, SWT.NONE );
		body.setLayout( new GridLayout() );
		
		Label label = new Label( body, SWT.NONE );
		label.setText( TextFactory.getText( "LicenseExpiredNotifier.long_message" ) );
		
		// Returns the label itself rather than the composite that holds it.
		return label;
	}

	
	public static LicenseExpiredListener createListener() {
		return new LicenseExpiredListener() {
			
			@Override
			public void licenseExpired( final PrivilegeSet license ) {
				// asyncExec queues the dialog on the display thread, where SWT widgets must be
				// created, whatever thread reports the expiry; licenseExpired returns without
				// waiting for the dialog.
				PlatformUI.getWorkbench().getDisplay().asyncExec( new Runnable() {
					
					@Override
					public void run() {
						LicenseExpiredNotifier dialog = new LicenseExpiredNotifier( PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), license );
						dialog.open();
					}
				} );
			}
		};
	}
}
