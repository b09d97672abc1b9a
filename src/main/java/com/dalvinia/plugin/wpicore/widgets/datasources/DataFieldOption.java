/*
 * One radio-button choice inside a DataFieldSelector: it pairs a radio button with a selection
 * control that a subclass builds, and turns what the user entered into a VUStateDataSource. The
 * selector calls createControls first. isSelected, suggestDefaultSelection and the subclass
 * accessors all dereference the button and control, so they can only run after that call.
 */
package com.dalvinia.plugin.wpicore.widgets.datasources;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.trainer.playback.datasource.VUStateDataSource;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.forms.widgets.FormToolkit;

public abstract class DataFieldOption
{
	/**
	 * Builds the button before asking the subclass for its control, then lays both out;
	 * layoutControls sets GridData, so the parent must use a GridLayout.
	 */
	void createControls(DataFieldSelector dfs, Composite parent)
	{
		_radio_button = new Button(parent,SWT.RADIO);
		_radio_button.setText(getButtonText());
		_selection_control = createSelectionControl(dfs,parent);
		layoutControls();

	}

	void createControls(DataFieldSelector dfs, Composite parent, FormToolkit toolkit)
	{
		_radio_button = toolkit.createButton(parent, getButtonText(), SWT.RADIO);
		_selection_control = createSelectionControl(dfs, parent, toolkit);

		layoutControls();
	}

	public abstract boolean appearsValid();
		

	public boolean isSelected()
	{
		return _radio_button.getSelection();
	}

	private String getButtonText()
	{
		// The key is built from the runtime class's simple name, e.g. a DatasetFieldOption looks
		// up "DataFieldOption.DatasetFieldOption.label".
		return TextFactory.getText("DataFieldOption." + getClass().getSimpleName() + ".label");
	}
	
	

	protected abstract Control createSelectionControl(DataFieldSelector dfs,Composite parent);
	protected abstract Control createSelectionControl(DataFieldSelector dfs, Composite parent, FormToolkit toolkit);

	protected Button _radio_button;
	protected Control _selection_control;

	abstract VUStateDataSource getSelection();


	/**
	 * The subclass decides whether the source belongs to it, and the button is set to that answer,
	 * so an option that declines has its button cleared.
	 */
	final boolean suggestDefaultSelection(VUStateDataSource source)
	{
		boolean selected = applyDefaultSelection(source);

		_radio_button.setSelection(selected);

		return selected;
		
	}

	abstract boolean applyDefaultSelection(VUStateDataSource source);

	private void layoutControls()
	{
		// The radio button keeps its natural width and the selection control takes any extra
		// horizontal space.
		_radio_button.setLayoutData(new GridData(SWT.FILL,SWT.FILL,false,false));
		_selection_control.setLayoutData(new GridData(SWT.FILL,SWT.FILL,true,false));
		
	
	}


}
