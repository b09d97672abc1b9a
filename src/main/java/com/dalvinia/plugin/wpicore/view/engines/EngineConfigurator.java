package com.dalvinia.plugin.wpicore.view.engines;

import com.webperfcenter.trainer.controller.engines.EngineConfiguration;
import com.dalvinia.plugin.wpicore.prefs.ipaliasing.IPAliasingConfigurationDialog;

import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;

/** Opens the IP aliasing configuration dialog for the selected {@link EngineConfiguration} */
class EngineConfigurator extends EngineSelectionHelper {

	/**
	 * @param configure_button - Button controlling configuration of the
	 *        selected EngineConfiguration
	 * @param engine_table EngineTable containing selected {@link EngineConfiguration}s
	 */
	public EngineConfigurator(Button configure_button, EngineTable engine_table) {
		super(configure_button, engine_table);
	}

	/** Return whether exactly one enabled engine is selected */
	@Override
	protected boolean canOperateOnSelection() {
		// The single selected element is assumed to be an EngineConfiguration.
		StructuredSelection selection = getSelection();
		// Ip Aliases are defined on a singular EngineConfiguration  
		if (selection.size() != 1)
			return false;
		// Provide it for enabled engines only
		return ((EngineConfiguration)selection.getFirstElement()).isEnabled();			   
	}

	/** Open the dialog which manages the selected engine's IP Alias */
	@Override
	public void widgetSelected(SelectionEvent evt) {
		// Uses the first selected element. canOperateOnSelection accepts only a single enabled
		// engine, and the dialog is parented to the clicked widget's shell.
		new IPAliasingConfigurationDialog(((Control)evt.widget).getShell(), (EngineConfiguration) getSelection().getFirstElement()).open();
	}
}
