/*
 * Editor panel for the initial dataset in a DODParams: a read-only name, a group with one radio
 * button per mode plus a help button, and a table of the dataset. Buttons are created in the order
 * params.getModes() returns the modes, and setSource and getSelectedMode rely on that index
 * alignment. getModes must therefore return the same modes in the same order on each call.
 * setSource selects the buttons whose modes match a source, and getSource returns the source of
 * the first selected mode.
 */
package com.dalvinia.plugin.wpicore.widgets.datasources.datasetondemand;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.jface.ContextHelpButton;
import com.dalvinia.plugin.wpicore.editors.dataset.DatasetTableViewer;
import com.dalvinia.plugin.wpicore.editors.transaction.DatasourceEditor;
import com.dalvinia.plugin.wpicore.editors.transaction.DatasourceEditorInitializationContext;
import com.dalvinia.plugin.wpicore.editors.transaction.DatasourceEditorSelectionContext;
import com.dalvinia.trainer.playback.datasource2.DataSource;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;

public class DatasetOnDemandDatasourceEditor extends DatasourceEditor
{
	public DatasetOnDemandDatasourceEditor(DatasourceEditorInitializationContext context, 
			Composite parent,DODParams params)
	{		
		super(context,parent);

		
		_params = params;		
		// Everything is built on _body, which getControl hands back as this editor's control.
		_body = new Composite(parent,SWT.NONE);
		_body.setLayout(new GridLayout(2,false));

		Label name_lbl = new Label(_body,SWT.NULL);
		name_lbl.setText(TextFactory.getText("Name:"));
		name_lbl.setLayoutData(new GridData(SWT.FILL,SWT.CENTER,false,false));

		_name = new Text(_body,SWT.SINGLE | SWT.BORDER | SWT.READ_ONLY);
		_name.setText(params._initial_dataset.getName());
		_name.setLayoutData(new GridData(SWT.FILL,SWT.CENTER,true,false));

		Group dod_modes = new Group(_body,SWT.NONE);
		// Two columns: the row of mode buttons, then the help button.
		dod_modes.setLayout(new GridLayout(2,false));
		dod_modes.setText(TextFactory.getText("DatasetOnDemandEditor.modes"));

		Composite dod_mode_btn_composite = new Composite(dod_modes,SWT.NONE);
		dod_mode_btn_composite.setLayout(new RowLayout(SWT.HORIZONTAL));
		dod_mode_btn_composite.setLayoutData(new GridData(SWT.FILL,SWT.FILL,true,true));

		List<? extends DodDatasourceMode> dod_mode_list = params.getModes();

		_dod_mode_buttons = new ArrayList<Button>(dod_mode_list.size());

		// One listener instance is shared by all mode buttons.
		Listener change_propogator = new DataSourceChangedByWidgetListener();

		for (DodDatasourceMode mode : dod_mode_list)
		{
			Button btn = new Button(dod_mode_btn_composite,SWT.RADIO);

			btn.setText(mode.getLabel());

			_dod_mode_buttons.add(btn);
			btn.addListener(SWT.Selection,change_propogator);
			

		}
		new ContextHelpButton(dod_modes,"com.dalvinia.analyzer.help.dataset_on_demand_options").setLayoutData(
					new GridData(SWT.CENTER,SWT.CENTER,false,true));
		
				
		// Spans both columns of _body so it sits under the name row.
		dod_modes.setLayoutData(new GridData(SWT.FILL,SWT.FILL,true,false,2,1));

		DatasetTableViewer tableviewer = new DatasetTableViewer(_body,params._initial_dataset);

		// The table takes all remaining space and spans both columns.
		tableviewer.getControl().setLayoutData(new GridData(SWT.FILL,SWT.FILL,true,true,2,1));


	}


	@Override
	public Control getControl()
	{
		return _body;
	}

	@Override
	public void setSource(DatasourceEditorSelectionContext context)
	{
		boolean mode_found = false;
		DataSource source = context.getSource();

		// Walks modes and buttons in lockstep; this needs exactly as many modes as buttons were
		// built.
		Iterator<Button> btn_iterator = _dod_mode_buttons.iterator();
		for (DodDatasourceMode mode : _params.getModes())
		{
			Button btn = btn_iterator.next();
			boolean is_mode = mode.matchesSource(source);

			// Every matching mode gets its button selected. Programmatic setSelection does not
			// clear other radio buttons, so several can end up selected and getSelectedMode then
			// takes the first.
			mode_found |= is_mode;

			btn.setSelection(is_mode);

		}

		// With no matching mode, the first mode is selected as a fallback.
		if (!mode_found && !_dod_mode_buttons.isEmpty())
		{
			_dod_mode_buttons.get(0).setSelection(true);
		}

	}

	private DodDatasourceMode getSelectedMode()
	{
		ListIterator<Button> li = _dod_mode_buttons.listIterator();
		while (li.hasNext())
		{
			Button btn = li.next();
			if (btn.getSelection())
			{
				// After next(), previousIndex is the index of that button, e.g. the third button
				// gives 2, which picks the matching mode.
				int idx = li.previousIndex();
				return _params.getModes().get(idx);
			}
		}
		// Reached when no button is selected, e.g. before setSource or when there are no modes.
		return null;

			
	}



	@Override
	public DataSource getSource()
	{
		DodDatasourceMode dsmode = getSelectedMode();
		if (dsmode == null)
			return null;

		return dsmode.getSource();
	}

	private final Composite _body;
	private final Text _name;
	private final DODParams _params;

	private final List<Button> _dod_mode_buttons;

}
