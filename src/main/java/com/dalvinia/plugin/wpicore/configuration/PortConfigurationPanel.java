package com.dalvinia.plugin.wpicore.configuration;

import com.webperfcenter.trainer.model.SystemProperties;
import com.webperfcenter.trainer.recorder.Recorder;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.jface.ContextHelpButton;
import com.dalvinia.net.PortTester;
import com.dalvinia.plugin.wpicore.ColorCache;
import com.dalvinia.plugin.wpicore.dialogs.PortWarningDialog;
import com.dalvinia.swt.ValidatedText;
import com.dalvinia.swt.async.AsyncUpdater;
import com.dalvinia.swt.text.CharacterVerifier;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.PlatformUI;

/**
 * A panel that allows users to configure HTTP and HTTPS ports.
 */
public class PortConfigurationPanel extends Composite implements ModifyListener, //
		SelectionListener

{
	/**
	 * Constructs a new instance.
	 */
	public PortConfigurationPanel(Composite parent, int style)
	{
		// Initialize the composite
		super(parent, style);

		// Set the layout manager
		this.setLayout(new GridLayout(2, false));

		// The top row spans both columns and holds the manual-configuration check box and its help
		// button.
		Composite top = new Composite(this, SWT.NONE);
		GridLayout topLayout = new GridLayout(2, false);
		topLayout.marginHeight = 0;
		topLayout.marginWidth = 0;
		top.setLayout(topLayout);
		top.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, //
				true, false, 2, 1));

		// Determine if we've been configured to manually configure ports
		boolean isManConfig = SystemProperties.getInstance().isManualConfigurePorts();

		// Create the "manually configure ports" button
		_manual_configure = new Button(top, SWT.CHECK);
		_manual_configure.setText(TextFactory.getText("PortConfigPanel.ports"));
		_manual_configure.setSelection(isManConfig);
		_manual_configure.addSelectionListener(this);
		_manual_configure.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, //
				false, 1, 1));

		ContextHelpButton help_button = new ContextHelpButton(top, //
				"com.dalvinia.analyzer.help.browser_config_help");
		help_button.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, //
				false, 1, 1));

		Composite middle = new Composite(this, SWT.NONE);
		GridLayout midlay = new GridLayout(2, false);
		midlay.marginHeight = 0;
		midlay.marginWidth = 0;
		middle.setLayout(midlay);
		middle.setLayoutData(new GridData(SWT.FILL, //
				SWT.CENTER, true, false, 2, 1));

		Composite port_area = new Composite(middle, SWT.NONE);
		port_area.setLayout(new GridLayout(2, false));
		port_area.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));

		Label http_label = new Label(port_area, SWT.NULL);
		http_label.setText(TextFactory.getText("HTTP"));
		http_label.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false, //
				1, 1));

		// Create the HTTP port text box
		_http_port = new ValidatedText(port_area, SWT.BORDER);
		_http_port.setPreferredWidth(5);
		_http_port.addVerifyListener(CharacterVerifier.POSITIVE_INTEGER_VERIFIER);
		_http_port.setText(Integer.toString(SystemProperties.getInstance().getPort()));
		_http_port.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false, //
				1, 1));
		// The listener is added after the initial setText, so filling in the stored port does not
		// trigger validation or user callbacks.
		_http_port.addModifyListener(this);

		Label ssl_label = new Label(port_area, SWT.NULL);
		ssl_label.setText(TextFactory.getText("SSL"));
		ssl_label.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false, //
				1, 1));

		// Create the SSL port text box
		_ssl_port = new ValidatedText(port_area, SWT.BORDER);
		_ssl_port.setPreferredWidth(5);
		_ssl_port.setText(Integer.toString(SystemProperties.getInstance().getSecurePort()));
		_ssl_port.addVerifyListener(CharacterVerifier.POSITIVE_INTEGER_VERIFIER);
		_ssl_port.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false, //
				1, 1));
		// As with the HTTP field, the listener is added after the stored port is filled in.
		_ssl_port.addModifyListener(this);

		// Create the warning label
		Composite warning_area = new Composite(middle, SWT.NONE);
		warning_area.setLayout(new GridLayout(1, false));
		warning_area.setLayoutData(new GridData(SWT.FILL, SWT.FILL, //
				true, true, 1, 1));

		_warningLabel = new Label(warning_area, SWT.NULL);
		_warningLabel.setForeground(ColorCache.RED);
		_warningLabel.setText("");
		_warningLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, //
				true, false, 1, 2));

		// Create the "keep browser proxified" button
		_keep_browser_proxified_button = new Button(this, SWT.CHECK);
		_keep_browser_proxified_button.setText(TextFactory.getText("PortConfigPanel.keep_proxified"));
		_keep_browser_proxified_button.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, //
				false, 2, 1));
		_keep_browser_proxified_button
				.setSelection(SystemProperties.getInstance().keepBrowserProxifiedUntilTerminated());

		// While recording, the check box is disabled and any warning cleared. Otherwise the stored
		// ports are validated when manual configuration is on.
		if (Recorder.getInstance().getRecording()){
			_manual_configure.setEnabled(false);
			setupPortFields(false);
		} else
			setupPortFields(isManConfig);

	}

	/**
	 * Validates first, because a failed check unchecks the manual check box, and only then reports
	 * its state. The user must not be null. Returns whether the current ports pass validation.
	 */
	public boolean setUser(PortConfigurationPanelUser user){
		_user = user;
		boolean valid= validatePorts();
		_user.manualConfigSelected(_manual_configure.getSelection());
		return valid;
	}
	/**
	 * Applies the panel to SystemProperties. Port changes are skipped while recording, but the
	 * keep-proxified setting is always saved.
	 */
	public void saveSettings(){
		SystemProperties props = SystemProperties.getInstance();
		// Ports are not changed while recording.
		if (Recorder.getInstance().getRecording() == false){

			// The check box is enabled only after a successful validatePorts, so this branch
			// expects ports that passed the last check.
			if (_manual_configure.getSelection() 
					&& _manual_configure.isEnabled()){
	
				// Each positive port is stored, but manual mode stays on only if both ports are
				// also usable. A port is usable when it equals the recorder's current port or the
				// port tester returns it unchanged.
				boolean httpValid = false;
				boolean sslValid = false;
	
				// See if HTTP port is good
				String http = _http_port.getText().trim();
				if (http.length() > 0){
					int httpvalue = new Integer(http);
					if (httpvalue > 0){
						props.setPort(httpvalue);
						if (httpvalue == Recorder.getInstance().getHttpPort()){
							// we are already running on that port, so its ok for us to re-assign it.
							httpValid = true;
						}else{
							int nextport = PortTester.findAvailableServerPorts(httpvalue, 1);
							if (nextport == httpvalue){
								// this ensures that if something is already listening on the port,
								// then this port test fails.
								httpValid = true;
							}
						}
					}
				}
	
				// See if SSL port is good
				String ssl = _ssl_port.getText().trim();
				if (ssl.length() > 0){
					int sslvalue = new Integer(ssl);
					if (sslvalue > 0){
						props.setSecurePort(sslvalue);
						if (sslvalue == Recorder.getInstance().getHttpsPort()){
							// we are already running on that port, so its ok for us to re-assign it.
							sslValid = true;
						}else{
							int nextport = PortTester.findAvailableServerPorts(sslvalue, 1);
							if (nextport == sslvalue){
								// this ensures that if something is already listening on the port,
								// then this port test fails.
								sslValid = true;
							}
						}
					}
				}
	
				// Both ports are usable, so manual mode is kept. The servers restart only if
				// either configured port differs from the one in use.
				if (httpValid && sslValid){
					
					// After this action completes, the port settings have changed
					// so we need to update port settings (in our servers)
					props.setManualConfigurePorts(true);

					if (props.getPort() != Recorder.getInstance().getInUseHttpPort() ||
						props.getSecurePort() != Recorder.getInstance().getInUseSslPort()){
						// A failed update does not undo the saved settings. The user is told
						// through a dialog opened via AsyncUpdater.
						try{
							Recorder.getInstance().updatePorts();
						}catch(Exception ex){
							// if there was an error, then we should inform the user
							AsyncUpdater.getInstance().
								openDialog(new PortWarningDialog(PlatformUI.getWorkbench()
									.getActiveWorkbenchWindow().getShell(),
									props.getPort(), props.getSecurePort()
									)
								);
						}
					}

				}else{
					
					// At least one port is unusable, so the defaults apply. The servers restart
					// only if the defaults differ from the ports in use.
					props.setManualConfigurePorts(false);
					// After this action completes, the port settings have changed
					// so we need to update port settings (in our servers)
					if (props.getDefaultPort() != Recorder.getInstance().getInUseHttpPort() ||
						props.getDefaultSecurePort() != Recorder.getInstance().getInUseSslPort()){
						try{
							Recorder.getInstance().updatePorts();
						}catch(Exception ex){
							// if there was an error, then we should inform the user
							AsyncUpdater.getInstance().
								openDialog(new PortWarningDialog(PlatformUI.getWorkbench()
									.getActiveWorkbenchWindow().getShell(),
									props.getDefaultPort(),
									props.getDefaultSecurePort())
								);
						}
					}
				}
			} else if (props.isManualConfigurePorts()){
				// Indicate that we are not configuring ports manually
				props.setManualConfigurePorts(false);
				// After this action completes, the port settings have changed
				// so we need to update port settings (in our servers)
				if (props.getDefaultPort() != Recorder.getInstance().getInUseHttpPort() ||
					props.getDefaultSecurePort() != Recorder.getInstance().getInUseSslPort()){
						try{
							Recorder.getInstance().updatePorts();
						}catch(Exception ex){
							// if there was an error, then we should inform the user
							AsyncUpdater.getInstance().
								openDialog(new PortWarningDialog(PlatformUI.getWorkbench()
									.getActiveWorkbenchWindow().getShell(),
									props.getDefaultPort(),
									props.getDefaultSecurePort())
								);
						}
					}
			}
		}
		// Save state of the "keep browser proxified" button
		props.setKeepBrowserProxifiedUntilTerminated(_keep_browser_proxified_button.getSelection());
	}
	/**
	 * Turning manual mode off only clears the warning. Turning it on revalidates, which may
	 * uncheck and disable the check box again.
	 */
	private void setupPortFields(boolean enable){
		// Clear the warning, or validate the ports when manual configuration is on
		if (enable == false){
			_warningLabel.setText("");
		}else{
			validatePorts();
		}
	}

	/*
	 * @see ModifyListener#modifyText(ModifyEvent)
	 */
	public void modifyText(ModifyEvent e){
		// Only the two port fields are handled, and other sources are ignored.
		if (e.getSource() == _http_port.getTextWidget() || //
				e.getSource() == _ssl_port.getTextWidget()){
			boolean valid = validatePorts();
			if (_user!=null)
				_user.portsChanged(valid);

			// Valid ports turn manual configuration on automatically. On failure, validatePorts
			// has already unchecked the box, so the user is told it is off.
			if (valid){
				_manual_configure.setSelection(true);
				if (_user!=null)
					_user.manualConfigSelected(true);
			}else
				if (_user!=null)
					_user.manualConfigSelected(false);
		}
	}

	/**
	 * Every failed check leaves the check box disabled and unchecked. Only a full pass in
	 * validatePorts enables it again.
	 */
	private void updateWarning(String warning){
		// configuration field have changed
		_warningLabel.setText(warning);

		// The ports are not valid, so un-select the
		// manual configuration button
		_manual_configure.setEnabled(false);
		_manual_configure.setSelection(false);
	}

	/**
	 * Checks run in a fixed order and stop at the first failure, so only one warning shows. The
	 * order is blank HTTP, blank SSL, zero HTTP, zero SSL, equal ports, then availability. Returns
	 * true only when all pass.
	 */
	private boolean validatePorts(){
		// Get the HTTP and port values and validate them
		final String http = _http_port.getText().trim();
		final String ssl = _ssl_port.getText().trim();

		if (http.equals("")){
			// If the HTTP port is blank, warn
			updateWarning(TextFactory.getText("PortConfigPanel.warning_http"));
			return false;
		}
		if (ssl.equals("")){
			// If the SSL port is blank, warn
			updateWarning(TextFactory.getText("PortConfigPanel.warning_ssl"));
			return false;
		}
		final int httpval = new Integer(http);
		final int sslval = new Integer(ssl);

		if (httpval == 0){
			updateWarning(TextFactory.getText("PortConfigPanel.warning_http_nonzero"));
			return false;

		}
		if (sslval == 0){
			updateWarning(TextFactory.getText("PortConfigPanel.warning_ssl_nonzero"));
			return false;
		}

		// The ports must be different
		if (httpval == sslval){
			updateWarning(TextFactory.getText("PortConfigPanel.warning_duplicate"));
			return false;
		}

		// Ensure that each port is free, unless we are already using it.
		int nextport = PortTester.findAvailableServerPorts(httpval, 1);
		if (nextport != httpval && httpval != Recorder.getInstance().getInUseHttpPort()){
			// if we ever need to move the port, that is bad:
			updateWarning(TextFactory.getText("port:")+" "+httpval+" "+TextFactory.getText("PortConfigPanel.fail2"));
			return false;
		}

		nextport = PortTester.findAvailableServerPorts(sslval, 1);
		if (nextport != sslval && sslval != Recorder.getInstance().getInUseSslPort()){
			// if we ever need to move the port, that is bad:
			updateWarning(TextFactory.getText("port:")+" "+sslval+" "+TextFactory.getText("PortConfigPanel.fail2"));
			return false;
		}

		// Success clears the warning and re-enables the check box without selecting it.
		_warningLabel.setText("");
		_manual_configure.setEnabled(true);
		return true;
	}

	/**
	 * @see SelectionListener#widgetDefaultSelected(SelectionEvent)
	 */
	public void widgetDefaultSelected(SelectionEvent e) {
		// Nothing really to do here
	}

	public void widgetSelected(SelectionEvent e){
		// Checking the box reports the result of a fresh validation to the user.
		if (e.getSource() == _manual_configure){
			this.setupPortFields(_manual_configure.getSelection());
			if (_user!=null){
				if (_manual_configure.getSelection()){
					_user.portsChanged(validatePorts());
				}else{
					// if we are deselecting manual port configuration,
					// then the user can commit the changes.
					_user.portsChanged(true);
				}
			}
		}
	}

	
	/**
	 * HTTP port field
	 */
	private ValidatedText _http_port;
	/**
	 * SSL port field
	 */
	private ValidatedText _ssl_port;
	/**
	 * Manual configuration button
	 */
	private Button _manual_configure;
	/**
	 * "Keep browser proxified" setting
	 */
	private Button _keep_browser_proxified_button;
	/**
	 * Label that indicates any warnings in the panel
	 */
	private Label _warningLabel;
	
	/**
	 * Null until setUser is called. Every callback outside setUser checks for null first.
	 */
	private PortConfigurationPanelUser _user;

}
