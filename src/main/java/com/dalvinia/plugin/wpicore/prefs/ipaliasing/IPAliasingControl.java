/*
 * Builds a preference card where the user can leave incoming-address handling to the operating
 * system or pick specific controller interfaces from a checkbox list. populateList downloads the
 * engine's interface-detection file and its configuration file in a runnable and fills the list.
 * It keeps the downloaded configuration file in _configured_interfaces, and apply later writes the
 * checked interfaces into that same file and sends it back. Calls must come in the order
 * createControl, populateList, then apply or restoreDefaults, because each later step uses widgets
 * or the file set by the earlier ones. Both I/O steps go through executeIoCommand, which shows
 * cancellation or failure in an error dialog.
 */
package com.dalvinia.plugin.wpicore.prefs.ipaliasing;

import com.webperfcenter.trainer.controller.engines.EngineAccessor;
import com.webperfcenter.trainer.controller.engines.EngineMonitor;
import com.webperfcenter.trainer.server.LocalPlaybackEngine;
import com.webperfcenter.trainer.server.iPlaybackEngine;
import com.webperfcenter.util.Debug;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.filing.SerializableFile;
import com.dalvinia.net.NetworkAddressFactory;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.core.runtime.Assert;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

/**
 * Contains the UI controls for configuring the interfaces on the controller to handle incoming IP address connections
 * from tested servers.  This is intended to be used as part of a preference page and as such does not implement
 * persistence.
 */
public class IPAliasingControl {
	/**
	 * Radio pair: when _os_choice is selected, getSelectedInterfaces yields null; when
	 * _manual_choice is selected, it yields the checked list.
	 */
	Button _os_choice;
    Button _manual_choice;
	CheckboxTableViewer _selected_interfaces;
    
	/**
	 * Pixels by which the list and the select-all button are indented under the radio buttons.
	 */
	private static final int LIST_INDENT=20;
	/**Exists only while the UI is open. */
	volatile SerializableFile _configured_interfaces;
	
	final EngineAccessor _engine_accessor;

	
	/**
	 * Constructs the dialog using the given engine accessor to provide the network information.
	 * @param accessor provides the engine to interrogate for network addresses.
	 */
	public IPAliasingControl(EngineAccessor accessor) {
		_engine_accessor=accessor;
		// Checked right after assignment, so a null accessor fails here at construction instead of
		// later inside an I/O runnable.
		Assert.isNotNull(_engine_accessor);
	}

	/**
	 * Creates the controller's configuration UI, but does not show it.
	 * @param parent the container for the created card.
	 * @return the created UI.
	 */
	public Control createControl(Composite parent) {
		// The parameter is reused to hold a new child composite, so every widget below and the
		// returned control belong to this card rather than to the caller's container.
		parent=new Composite(parent,SWT.NONE);
		parent.setLayout(new GridLayout());
		
        // Radio buttons are created first because getShell and updateButtonStates rely on them.
        _os_choice=createRadioButton(parent,"os_choice");
        _manual_choice=createRadioButton(parent,"manual_choice");
		
		createList(parent);
		createSelectAllButton(parent);
		return parent;
	}
	
	private Shell getShell() {
		return _os_choice.getShell();
	}
	
	private void createList(Composite parent) {
		_selected_interfaces=CheckboxTableViewer.newCheckList(parent, SWT.BORDER);
		_selected_interfaces.setContentProvider(new ArrayContentProvider());
		_selected_interfaces.setLabelProvider(new LabelProvider());
		GridData layout_data=new GridData(SWT.FILL,SWT.FILL,true,true);
		layout_data.horizontalIndent=LIST_INDENT;
		_selected_interfaces.getControl().setLayoutData(layout_data);
		_selected_interfaces.addCheckStateListener(new ICheckStateListener() {
			public void checkStateChanged(CheckStateChangedEvent evt) {
				// For a user check change, checking any box, or unchecking while others stay
				// checked, selects manual. Unchecking the last box (getChecked false, 0 checked)
				// falls back to the OS choice and disables manual.
				updateButtonStates(evt.getChecked() || _selected_interfaces.getCheckedElements().length>0);
			}
		});
	}
	
	private void createSelectAllButton(Composite parent) {
		Button select_all=new Button(parent,SWT.PUSH);
		select_all.setText(TextFactory.getText("IPAliasingControl.select_all"));
		GridData data=new GridData(SWT.BEGINNING,SWT.FILL,false,false);
		data.horizontalIndent=LIST_INDENT;
		select_all.setLayoutData(data);
		select_all.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				_selected_interfaces.setAllChecked(true);
			}
		});
	}
	
	private static Button createRadioButton(Composite parent,String key) {
		Button b=new Button(parent,SWT.RADIO);
        b.setLayoutData(new GridData(SWT.FILL,SWT.FILL,true,false));
        b.setText(TextFactory.getText("IPAliasingControl."+key));
        return b;
	}
	
	/**
	 * Keeps the two radios mutually exclusive: true selects and enables manual, while false
	 * selects the OS choice and disables manual.
	 */
	void updateButtonStates(boolean allowmanual) {
        _os_choice.setSelection(!allowmanual);
        _manual_choice.setSelection(allowmanual);
        _manual_choice.setEnabled(allowmanual);
    }

	/**
	 * Queries the controller for available addresses and scans the controller for existing configuration settings.
	 * @return <code>true</code> only if the operation succeeded.
	 */
	public boolean populateList() {
		// AtomicReferences carry results out of the runnable, so widgets are touched only after
		// executeIoCommand returns on the UI thread.
		final AtomicReference<Set<String>> available_ref=new AtomicReference<Set<String>>();
		final AtomicReference<Set<String>> configured_ref=new AtomicReference<Set<String>>();
		boolean success=executeIoCommand(new IRunnableWithProgress() {
			public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
				try {
					monitor.beginTask(TextFactory.getText("IPAliasingControl.load_configuration"),4);
					iPlaybackEngine engine=_engine_accessor.getEngine();
					EngineMonitor.validateForCommand(engine);
					SerializableFile available_interfaces=engine.downloadFile(NetworkAddressFactory.INTERFACE_DETECTION_FILE);
					// The detection file is deleted in finally whether or not parsing succeeds,
					// since only its parsed set is used afterwards.
					try {
						monitor.worked(1);
						available_ref.set(NetworkAddressFactory.readConfiguration(available_interfaces.getFile()));
					} finally {
						available_interfaces.cleanupTemporaryFiles();
					}
					monitor.worked(1);
					// Cancellation is checked only once, between the two downloads.
					if (monitor.isCanceled()) {throw new InterruptedException();}
					// This file is kept rather than cleaned up because apply writes the new
					// settings into it and sends it back; if it does not exist, configured_ref
					// stays null, meaning no configuration yet.
					_configured_interfaces=engine.downloadFile(NetworkAddressFactory.INTERFACE_CONFIGURATION_FILE);
					try {
						monitor.worked(1);
						File f=_configured_interfaces.getFile();
						if (f.exists()) {
							configured_ref.set(NetworkAddressFactory.readConfiguration(f));
						}
					} catch (Exception e) {
						_configured_interfaces.cleanupTemporaryFiles();
						_configured_interfaces=null;
						throw e;
					}
					monitor.done();
				} catch (Exception e) {
					// Each exception is wrapped so executeIoCommand can show it together with its
					// cause.
					throw new InvocationTargetException(e);
				}
			}
		});
		if (success) {
			Set<String> available=available_ref.get();
			_selected_interfaces.setInput(available);
			Set<String> configured=configured_ref.get();
			// Example: with available {a,b,c} and configured {b,d}, retainAll leaves {b}, so only
			// b is checked and manual is selected. With configured {d}, nothing stays checked and
			// the OS choice is selected.
			if (configured!=null) {
				available.retainAll(configured);
				_selected_interfaces.setCheckedElements(available.toArray());
				updateButtonStates(!available.isEmpty());
			} else {
				_selected_interfaces.setAllChecked(true);
				_os_choice.setSelection(true);
				_manual_choice.setSelection(false);
				_manual_choice.setEnabled(!available.isEmpty());
			}
	    	// Releases the kept configuration file when the list widget is disposed along with the
	    	// preference UI.
	    	_selected_interfaces.getControl().addDisposeListener(new DisposeListener() {
				public void widgetDisposed(DisposeEvent evt) {
					_configured_interfaces.cleanupTemporaryFiles();
				}
			});
		}
		return success;
	}

	Collection<String> getSelectedInterfaces() {
	    Collection<String> configured=null;
		if (_manual_choice.getSelection()) {
			Object[] checked=_selected_interfaces.getCheckedElements();
	        configured=new ArrayList<String>(checked.length);
	        for (Object o : checked) {
	        	configured.add((String)o);
	        }
		}
		return configured;
	}
	
	/**
	 * Sets all checkboxes to their initial values and enables the "use all interfaces" option.
	 */
	public void restoreDefaults() {
		_selected_interfaces.setAllChecked(true);
		_os_choice.setSelection(true);
		// Manual is enabled only if the current input yields at least one element, matching
		// populateList.
		_manual_choice.setEnabled(((IStructuredContentProvider)_selected_interfaces.getContentProvider()).
				getElements(_selected_interfaces.getInput()).length>0);
		_manual_choice.setSelection(false);
	}

	/**
	 * Saves the current contents of the UI to the controller device.
	 * @return <code>true</code> only if the operation succeeded.
	 */
	public boolean apply() {
		return executeIoCommand(new IRunnableWithProgress() {
			// Captured when the runnable is built, on the UI thread, because SWT widgets may only
			// be read from that thread.
			final Collection<String> _configured=getSelectedInterfaces();
			public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
				monitor.beginTask(TextFactory.getText("IPAliasingControl.send_configuration"),2);
				try {
					iPlaybackEngine engine=_engine_accessor.getEngine();
					EngineMonitor.validateForCommand(engine);
					// Relies on populateList having stored the downloaded configuration file; the
					// selection overwrites it locally, then that same file is sent.
					NetworkAddressFactory.saveConfiguration(_configured,_configured_interfaces.getFile());
					monitor.worked(1);
					engine.sendFile(_configured_interfaces);
					// Exact-class test: only a LocalPlaybackEngine itself, not a subclass, makes
					// this process reload the saved configuration.
					if (engine.getClass()==LocalPlaybackEngine.class) {
						NetworkAddressFactory.loadConfigurationFile();
					}
					monitor.worked(1);
				} catch (Exception ie) {
					throw new InvocationTargetException(ie);
				}
				monitor.done();
			}
		});
	}
	
	private boolean executeIoCommand(IRunnableWithProgress runner) {
		try {
			// Returns true only if the runnable finishes without throwing. InterruptedException is
			// shown as a cancel, while InvocationTargetException is logged and shown with its
			// cause.
			PlatformUI.getWorkbench().getProgressService().busyCursorWhile(runner);
			return true;
		} catch (InterruptedException ie) {
			ErrorDialog.openError(getShell(),null,null,new Status(IStatus.ERROR, "com.dalvinia.wpicore", 0,
					TextFactory.getText("IPAliasingControl.canceled"),null));
			return false;
		} catch (InvocationTargetException ite) {
			Debug.log.out("IPAliasingControl.executeIoCommand()",ite);
			ErrorDialog.openError(getShell(),null,null,new Status(IStatus.ERROR, "com.dalvinia.wpicore", 0,
					TextFactory.getText("IPAliasingControl.failure"),ite.getCause()));
			return false;
		}
	}
}
