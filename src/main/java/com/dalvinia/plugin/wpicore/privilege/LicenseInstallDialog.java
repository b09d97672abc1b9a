/*
 * Lets the user pick which offered licenses to install from a checkbox table, then installs them.
 * One factory builds it for upgrade search results. The other builds it for licenses that must be
 * installed before a software upgrade; it also sets the target version used to choose the default
 * checks and adds a note under the table. The install button (id 0) is enabled only while at least
 * one row is checked. Pressing it closes the dialog, runs LicenseInstaller under a progress
 * dialog, reports the outcome and passes the installed serials to the listener.
 */
package com.dalvinia.plugin.wpicore.privilege;

import com.webperfcenter.util.Debug;
import com.webperfcenter.util.TextFactory;
import com.peltanor.portal.common.database.PortalServiceDatabase;
import com.peltanor.portal.common.database.upgrades.LicenseMetaData;
import com.peltanor.portal.common.database.upgrades.LicenseMetaData2;
import com.peltanor.portal.common.database.upgrades.UpgradeRecommendation;
import com.dalvinia.plugin.wpicore.prefs.license.MultipleLicensesWarning;
import com.dalvinia.privilege.CurrentLicenseVersion;
import com.dalvinia.privilege.PrivilegeManager;
import com.dalvinia.swt.BorderLayout;
import com.dalvinia.swt.ColumnConfig;
import com.dalvinia.util.ExceptionUtils;
import com.dalvinia.util.Utils;

import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ColumnLayoutData;
import org.eclipse.jface.viewers.ColumnPixelData;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;

public class LicenseInstallDialog extends MessageDialog {

	public static LicenseInstallDialog createLicenseUpgradeSearchResultsDialog( Shell shell, Collection<LicenseMetaData2> licenses, PortalServiceDatabase db, LicenseInstallListener listener ) {
		LicenseInstallDialog dialog = new LicenseInstallDialog( shell, licenses, db, new String[] { TextFactory.getText( "LicenseInstallDialog.button.install" ), IDialogConstants.CANCEL_LABEL }, listener );
		return dialog;
	}
	
	public static LicenseInstallDialog createLicenseAsSoftwareUpgradePrerequisiteDialog( Shell shell, UpgradeRecommendation recommendation, PortalServiceDatabase db, LicenseInstallListener listener ) {
		LicenseInstallDialog dialog = new LicenseInstallDialog( shell, Arrays.asList( recommendation.license_upgrade.licenses ), db, new String[] { TextFactory.getText( "LicenseInstallDialog.button.install" ), TextFactory.getText( "LicenseInstallDialog.button.cancel_upgrade" ) }, listener );
		// Must be set before open, because the default checks are computed from _version when the
		// custom area is built.
		dialog.setTargetVersion( recommendation.software_upgrade._update_version );
		dialog._sub_text = TextFactory.getText( "LicenseInstallDialog.install_is_prerequisite", recommendation.software_upgrade._release_name );
		return dialog;
	}
	
	private LicenseInstallDialog( Shell parentShell, Collection<LicenseMetaData2> licenses, PortalServiceDatabase db, String[] buttons, LicenseInstallListener listener ) {
		// The message gets the number of offered licenses; the null image and NONE kind give a
		// plain dialog whose default button index is 0, the install button.
		super( parentShell, TextFactory.getText( "LicenseInstallDialog.title" ), null, TextFactory.getText( "LicenseInstallDialog.message", Integer.valueOf( licenses.size() ) ), MessageDialog.NONE, buttons, MessageDialog.NONE );
		// Blocking makes open() return only after the dialog closes, so callers can compare its
		// result with OK.
		setBlockOnOpen( true );
		_database = db;
		_available_licenses = licenses;
		_listener = listener;
	}
	
	protected Control createCustomArea( Composite parent ) {
		parent = new Composite( parent, SWT.NONE );
		BorderLayout layout = new BorderLayout();
		parent.setLayout( layout );
		GridData data = new GridData( GridData.FILL_BOTH );
		parent.setLayoutData( data );
		
		Table license_control = new Table( parent, SWT.CHECK | SWT.BORDER );
		license_control.setLayoutData( BorderLayout.CENTER );
		_licenses_to_update = new CheckboxTableViewer( license_control );
		_licenses_to_update.setContentProvider( ArrayContentProvider.getInstance() );
		// Widths scale with the dialog font: the serial column is fixed at 25 average characters,
		// and the description column takes the remaining space with the same minimum.
		int base_width = convertWidthInCharsToPixels( 25 );
		createColumn( "PrivilegeSet.summary.serial", new ColumnPixelData( base_width ), new ColumnLabelProvider() {
			@Override
			public String getText( Object element ) {
				// Rows are the offered license entries; any other element falls back to the
				// default label text.
				if ( element instanceof LicenseMetaData ) {
					return ((LicenseMetaData)element).serial;
				}
				return super.getText( element );
			}
		} );
		createColumn( "Description", new ColumnWeightData( 1, base_width ), new ColumnLabelProvider() {
			@Override
			public String getText( Object element ) {
				if ( element instanceof LicenseMetaData ) {
					return ((LicenseMetaData)element).description;
				}
				return super.getText( element );
			}			
		} );
		
		_licenses_to_update.addCheckStateListener( new ICheckStateListener() {
			
			public void checkStateChanged( CheckStateChangedEvent event ) {
				// Checking a row always enables install; unchecking one leaves install enabled
				// only if other rows are still checked.
				boolean enabled = event.getChecked();
				if ( !enabled ) {
					enabled = _licenses_to_update.getCheckedElements().length > 0;
				}
				getButton( 0 ).setEnabled( enabled );
			}

		} );
		
		// Input is set before the checked elements because the viewer can only check rows it
		// already shows.
		_licenses_to_update.setInput( _available_licenses );
		Collection<LicenseMetaData> selections = getDefaultSelections();
		_licenses_to_update.setCheckedElements( selections.toArray() );
		
		if ( _sub_text != null ) {
			Label lbl = new Label( parent, SWT.NONE );
			lbl.setText( _sub_text );
			lbl.setLayoutData( BorderLayout.SOUTH );
		}
		
		return parent;
	}

	@Override
	protected Button createButton( Composite parent, int id, String label, boolean defaultButton ) {
		Button button = super.createButton( parent, id, label, defaultButton );
		if ( id == 0 ) {
			// The button bar is built after the custom area, so the viewer exists here and the
			// button's first state follows the default checks.
			button.setEnabled( _licenses_to_update.getCheckedElements().length > 0 );
		}
		return button;
	}

	@Override
	protected void buttonPressed( int button ) {
		// Button 0 is install and goes to okPressed; any other button takes the base handling,
		// which closes the dialog with that button's index as the return code.
		if ( button == 0 ) {
			okPressed();
		}
		else {
			super.buttonPressed( button );
		}
	}

	@Override
	protected void okPressed() {
		Shell parentshell = getParentShell();
		// Declining the confirmation returns with this dialog still open.
		if ( isTemporaryLicenseSelected() ) {
			if ( !MessageDialog.openQuestion( parentshell, TextFactory.getText( "LicenseInstallDialog.temp_warning.title" ), TextFactory.getText( "LicenseInstallDialog.temp_warning.message" ) ) ) {
				return;
			}
		}
		
		// Serials are read before super.okPressed closes the dialog and disposes the table.
		LicenseInstaller installjob = new LicenseInstaller( getCheckedLicenseSerials(), _database );
		// Closing first sets the OK return code, so later dialogs open over the parent shell.
		super.okPressed();
		try {
			ProgressMonitorDialog pmdialog = new ProgressMonitorDialog( parentshell );
			// With fork and cancel both true, the installer runs off the UI thread while this call
			// waits; the installer reports cancellation in its result rather than by throwing.
			pmdialog.run( true, true, installjob );
			IStatus result = installjob.getResult();
			if ( result.isOK() ) {
				MessageDialog.openInformation( parentshell, TextFactory.getText( "LicenseInstallDialog.install_completed" ), result.getMessage() );
			}
			else {
				ErrorDialog.openError( parentshell, TextFactory.getText( "LicenseInstallDialog.install_incomplete" ), result.getMessage(), result );
			}
			// The listener is called even when some installs failed, and receives only the serials
			// that succeeded.
			if ( _listener != null ) {
				_listener.licensesInstalled( installjob.getInstalledLicenses() );
			}
		}
		catch ( InterruptedException ie ) {
			Debug.log.out( "LicenseInstallDialog.okPressed - license installation cancelled?", ie );
		}
		catch ( InvocationTargetException ite ) {
			Debug.log.out( "LicenseInstallDialog.okPressed - license installation failed", ite );
			ErrorDialog.openError( parentshell, null, null, new Status( IStatus.ERROR, "com.dalvinia.wpicore", ExceptionUtils.getMessageForUser( ite ), ite ) );
		}
		finally {
			// The multiple-licenses check runs on every path, including failures.
			MultipleLicensesWarning.warnIfNecessary();
		}
	}
	
	private Set<String> getCheckedLicenseSerials() {
		Object[] checked = _licenses_to_update.getCheckedElements();
		// A LinkedHashSet drops duplicate serials and keeps the order of the checked rows.
		Set<String> serials = new LinkedHashSet<String>();
		for ( Object obj : checked ) {
			serials.add( ((LicenseMetaData)obj).serial );
		}
		return serials;
	}
	
	private boolean isTemporaryLicenseSelected() {
		return false;
	}
	
	/**
	 * Keeps only licenses usable with _version. If any of those are already installed, all
	 * installed ones are checked; otherwise only the first usable one is. Example: with A, B, C
	 * usable and only B installed, B is checked; with none installed, A is checked; with none
	 * usable, nothing is checked.
	 */
	private Collection<LicenseMetaData> getDefaultSelections() {
		List<LicenseMetaData> selected = new LinkedList<LicenseMetaData>( _available_licenses );
		for ( Iterator<LicenseMetaData> it = selected.iterator(); it.hasNext(); ) {
			if ( !canUse( it.next() ) ) {
				it.remove();
			}
		}
		if ( selected.isEmpty() ) {
			return selected;
		}
		List<LicenseMetaData> installed = new LinkedList<LicenseMetaData>( selected );
		PrivilegeManager pm = PrivilegeManager.getInstance();
		for ( Iterator<LicenseMetaData> it = installed.iterator(); it.hasNext(); ) {
			if ( pm.getPrivilegeSet( it.next().serial ) == null ) {
				it.remove();
			}
		}
		return !installed.isEmpty() ? installed : selected.subList( 0, 1 );
	}
	
	private boolean canUse( LicenseMetaData license ) {
		// The license's minimum and maximum software versions are the bounds that _version is
		// tested against.
		return Utils.checkBoundries( license.minimum_software_version, _version, license.maximum_software_version );
	}
	
	private TableViewerColumn createColumn( String heading_key, ColumnLayoutData width, ColumnLabelProvider clp ) {
		ColumnConfig config = new ColumnConfig();
		config._layout_data = width;
		config._heading = TextFactory.getText( heading_key );
		config._label_provider = clp;
		config.setSortByLabel();
		return config.createColumn( _licenses_to_update );
	}
	
	public void setTargetVersion( int version ) {
		_version = version;
	}

	private Collection<LicenseMetaData2> _available_licenses;
	CheckboxTableViewer _licenses_to_update;
	/**
	 * Defaults to the current license version; the prerequisite factory replaces it with the
	 * upgrade's version.
	 */
	private int _version = CurrentLicenseVersion.get();
	/**
	 * Null means no note is shown below the table.
	 */
	private String _sub_text = null;
	
	private final PortalServiceDatabase _database;
	private final LicenseInstallListener _listener;
}
