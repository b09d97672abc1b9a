/*
 * Provides the add-engine pane for a remote engine: a host field and a port field, preset to 1099,
 * laid out under the base selection controls. On OK, beginEngineConnection checks the port and
 * host, locks the dialog and submits a background task that fetches and enables a
 * RemoteEngineConfiguration. Outcomes return to the UI thread through AsyncUpdater, and each one
 * accepts the engine, shows a validation warning or shows a connection error. The worker and UI
 * threads share _attempted_engine. It lets a later OK accept an engine whose validation failed,
 * until a host or port edit clears it.
 */
package com.dalvinia.plugin.wpicore.view.engines.add;

import com.webperfcenter.trainer.controller.engines.EngineConfigurationManager;
import com.webperfcenter.trainer.controller.engines.EngineValidationException;
import com.webperfcenter.trainer.controller.engines.RemoteEngineConfiguration;
import com.webperfcenter.util.Debug;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.net.hostname.HostPort;
import com.dalvinia.plugin.wpicore.view.engines.EnginesView;
import com.dalvinia.swt.async.AsyncUpdater;
import com.dalvinia.swt.text.CharacterVerifier;
import com.dalvinia.util.DetailedError;
import com.dalvinia.util.ExceptionUtils;
import com.dalvinia.util.Utils;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Widget;

public class RemoteEngineSelection extends AddEngineSelection {

	/**
	 * @return Remote Engine Selection factory
	 */
	public static AddEngineTypeFactory factory() {
		// Each call builds a new pane labelled with the add_remote text.
		return new AddEngineTypeFactory() {
			public AddEngineSelection createSelectionViewer( Composite parent ) {
				return new RemoteEngineSelection( parent, TextFactory.getText( "AddEngine.add_remote" ) );
			}
		};
	}
	
	RemoteEngineSelection( Composite parent, String label ) {
		super( parent, label, "com.dalvinia.analyzer.help.remote_load_engine" );
		_engine_parameter_control = new Composite( parent, SWT.NONE );
		
		// Four columns hold one row: the host label, the host text (which grabs extra width), then
		// the port label and the port text.
		_engine_parameter_control.setLayout( new GridLayout( 4, false ) );
		
		_hostname = new TextBlock( _engine_parameter_control, TextFactory.getText( "Address" ), CharacterVerifier.HOST_NAME_VERIFIER );
		_hostname.setLayoutData( true, 2 );
		
		_port = new TextBlock( _engine_parameter_control, TextFactory.getText( "Port" ), CharacterVerifier.POSITIVE_INTEGER_VERIFIER );
		_port.setLayoutData( false, 2 );
		// Five characters are enough for the largest valid port, 65535; the verifier limits input
		// to positive integer characters.
		_port._content.setTextLimit( 5 );
		_port._content.setText( "1099" );
		
		//Start below the controls of the base selection
		FormData fd = new FormData();
		// The super call is needed because this class overrides getBottomControl to return the
		// parameter composite, and that override would attach the composite to itself.
		fd.top = new FormAttachment( super.getBottomControl() );
		fd.left = new FormAttachment( 0, 0 );
		fd.right = new FormAttachment( 100, 0 );
		_engine_parameter_control.setLayoutData( fd );
	}
	
	/**
	 * Listeners fire on SWT.Modify of either field.
	 */
	public void addStateChangedListener( Listener listener ) {
		_hostname.addListener( listener );
		_port.addListener( listener );
	}
	public void removeStateChangedListener( Listener listener ) {
		_hostname.removeListener( listener );
		_port.removeListener( listener );
	}

	/**
	 * Both fields are editable only while this pane is selected.
	 */
	protected void updateSelectedState() {
		boolean selected = isSelected();
		
		_hostname.setEnabled( selected );
		_port.setEnabled( selected );
	}
	/**
	 * The dialog attaches the next pane below this composite.
	 */
	protected Control getBottomControl() { return _engine_parameter_control; }

	void acceptSelectedEngine( final AddEngineDialog2 dialog ) {
		//Can only be invoked after a connection attempt -- _attempted_engine is set.
		dialog.engineAdditionCompleted( _attempted_engine );
	}
	
	/**
	 * One-shot listener: the first edit of either field forgets the attempted engine and restores
	 * the default message, then removes itself from both fields.
	 */
	void attachConfigurationClearer( final AddEngineDialog2 dialog ) {
		Listener listener = new Listener() {
			public void handleEvent( Event event ) {
				_attempted_engine = null;
				dialog.restoreDefaultMessage();
				
				_hostname.removeListener( this );
				_port.removeListener( this );
			}
		};
		
		_hostname.addListener( listener );
		_port.addListener( listener );
	}

	@Override
	protected void beginEngineConnection( final AddEngineDialog2 dialog ) {
		// A second OK after a validation warning accepts the already-fetched engine without
		// reconnecting.
		if ( _attempted_engine != null ) {
			acceptSelectedEngine( dialog );
			return;
		}
		
		int port;
		try {
			// NumberFormatException is an IllegalArgumentException, so empty or non-numeric text
			// and an out-of-range value all reach the same catch; for example, "70000" parses but
			// fails the range check and shows port_invalid.
			port = Integer.parseInt( _port.getValue() );
			if ( !Utils.checkBoundries( 0, port, 65535 ) )
				throw new IllegalArgumentException();
		} catch ( IllegalArgumentException iae ) {
			dialog.setErrorMessage( TextFactory.getText( "AddEngine.port_invalid" ) );
			// The next edit of the port clears the error, and the listener then removes itself.
			_port.addListener( new ErrorMessageResetListener( dialog ) );
			return;
		}
		
		String hostname = _hostname.getValue();
		// getValue trims, so a host of only spaces counts as empty.
		if ( hostname.length() == 0 ) {
			dialog.setErrorMessage( TextFactory.getText( "AddEngine.no_host" ) );
			_hostname.addListener( new ErrorMessageResetListener( dialog ) );
			return;
		}
		
		final HostPort hostport;
		try {
			// If HostPort rejects the input, its message is shown as it is, with no reset listener
			// attached.
			hostport = new HostPort( hostname, port );
		} catch ( IllegalArgumentException iae ) {
			dialog.setErrorMessage( ExceptionUtils.getMessageForUser( iae ) );
			return;
		}
		
		//Don't allow more editing. Display connecting message.
		dialog.setErrorMessage( null );
		dialog.setModifiable( false );
		dialog.setMessage( TextFactory.getText( "AddEngine.connecting" ), IMessageProvider.INFORMATION );
		
		// The shell is captured so that each async update is skipped once the dialog has been
		// disposed.
		final Widget dialog_widget = dialog.getShell();
		// The task runs off the UI thread, so every dialog call inside it goes through
		// asyncIfNotDisposed.
		EngineConfigurationManager.INSTANCE.submitEngineTask( new Runnable() {
			public void run() {
				RemoteEngineConfiguration config = null;
				try {
					config = EngineConfigurationManager.INSTANCE.getRemoteEngineConfiguration( hostport );
					// Set before enable, so a validation failure keeps the configuration and a
					// later OK can accept it.
					_attempted_engine = config;
					
					AsyncUpdater.asyncIfNotDisposed( dialog_widget, new Runnable() {
						public void run() {
							dialog.setMessage( TextFactory.getText( "AddEngine.verifying" ), IMessageProvider.INFORMATION );
						}
					});
					// Throwing EngineValidationException here leads to the warning branch, which
					// keeps _attempted_engine and unlocks the dialog.
					config.enable();
					AsyncUpdater.asyncIfNotDisposed( dialog_widget, new Runnable() {
						public void run() {
							acceptSelectedEngine( dialog );
						}
					});
				} catch ( final EngineValidationException eve ) {
					//Display error message (unless dialog was disposed). Re-enable text.
					AsyncUpdater.asyncIfNotDisposed( dialog_widget, new Runnable() {
						public void run() {
							// The message receives the validation text and the OK label.
							dialog.setMessage( TextFactory.getText( "AddEngine.validation_failure", new Object[] { eve.getMessage(), IDialogConstants.OK_LABEL }), IMessageProvider.WARNING );
							dialog.setModifiable( true );
							
							//Forget the attempted engine once host or port is changed
							attachConfigurationClearer( dialog );
						}
					});
					
				} catch ( final Throwable t ) {
					Debug.log.out( "RemoteEngineSelection.beginEngineConnection()$run()", t );
					// Built on the worker thread before any UI update is posted.
					final DetailedError err = EnginesView.connectionError( t, hostport.getHostName().getDisplayName() );
					// config stays null when getRemoteEngineConfiguration itself threw, and then
					// there is nothing to remove.
					if ( config != null ) {
						//Remove the configuration if it was created before the failure
						EngineConfigurationManager.INSTANCE.removeConfiguration( config );
						_attempted_engine = null;
					}
					
					//Display error message, unless displayed dialog was closed.
					AsyncUpdater.asyncIfNotDisposed( dialog_widget, new Runnable() {
						public void run() {
							// Joins the long description and the optional detailed description
							// with a newline.
							String description = err.getLongDescription();
							if ( err.getDetailedDescription() != null )
								description += '\n'+err.getDetailedDescription();
							
							dialog.setErrorMessage( description );
							dialog.setModifiable( true );
						}
					});
					
				}
			}
		});
	}
	
	/**
	 * The Host/Port block of text contents
	 */
	private static class TextBlock {
		
		/**
		 * Create a new Text block from a label and a text area, of the given verify-listener
		 * @param parent
		 * @param label
		 * @param verifier
		 */
		TextBlock( Composite parent, String label, VerifyListener verifier ) {
			_lbl = new Label( parent, SWT.NONE );
			_lbl.setText( label );
			
			_content = new Text( parent, SWT.SINGLE | SWT.BORDER );
			_content.addVerifyListener( verifier );
		}

		/**
		 * Set layout data for this text block.
		 * @param grabfill If the text area should grab and fill additional horizontal space 
		 * @param columns the number of columns (1 is for the Label)
		 */
		public void setLayoutData( boolean grabfill, int columns ) {
			//Set layout data
			GridData gd = new GridData( SWT.LEFT, SWT.CENTER, false, false, 1, 1 );
			gd.horizontalIndent = 5;
			_lbl.setLayoutData( gd );
			
			// The text takes the remaining columns after the label's one, so with columns equal to
			// 2 it spans a single cell.
			gd = new GridData( SWT.FILL, SWT.CENTER, grabfill, false, columns-1, 1 );
			_content.setLayoutData( gd );
		}
		
		/**
		 * @return The contents text.
		 */
		public String getValue() {
			// Trimmed so that surrounding spaces never reach parsing or the empty-host check.
			return _content.getText().trim();
		}
		
		public void setEnabled( boolean enabled ) {
			_lbl.setEnabled( enabled );
			_content.setEnabled( enabled );
		}
		
		public void addListener( Listener listener ) { _content.addListener( SWT.Modify, listener ); }
		public void removeListener( Listener listener ) { _content.removeListener( SWT.Modify, listener ); }
		
		private final Label _lbl;
		final Text _content;
	}
	
	private static class ErrorMessageResetListener implements Listener {
		ErrorMessageResetListener( AddEngineDialog2 dialog ) { _dialog = dialog; }
		/**
		 * Removes itself from the widget that fired, so it clears the error only once per
		 * registration.
		 */
		public void handleEvent( Event event ) {
			_dialog.setErrorMessage( null );
			event.widget.removeListener( event.type, this );
		}
		
		private final AddEngineDialog2 _dialog;
	}
	
	private final Composite _engine_parameter_control;
	
	final TextBlock _hostname;
	final TextBlock _port;
	
	/**
	 * Volatile because the worker thread writes it and the UI thread reads it.
	 */
	volatile RemoteEngineConfiguration _attempted_engine;
	
}
