package com.dalvinia.swt;

import com.webperfcenter.param.DataSet;
import com.webperfcenter.param.ParamID;
import com.webperfcenter.util.Debug;
import com.webperfcenter.util.DebugProperties;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.repository.Repository;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;

/**
 * Display two comboboxes that allow the user to select a single parameter from
 * the repository. Additionally, the currently selected parameter can be reset.
 *
 */
public class DatasetParameterSelector extends Composite implements Listener,
		SelectionListener
{
	/**
	 * Selects the first dataset, fills its fields and starts disabled. The FocusOut listener is
	 * attached only by setEnabled(true).
	 */
	public DatasetParameterSelector(Composite parent, Repository repo, DatasetParameterSelectorListener listener)
	{
		super(parent, SWT.NONE);
		this._repo = repo;
		_listener = listener;
		GridLayout layout = new GridLayout(2, false);
		setLayout(layout);

		_datasetLabel = new Label(this, SWT.NONE);
		_datasetLabel.setText(TextFactory
				.getText("DatasetParameterSelector.dataset_choice"));
		_datasetLabel.setLayoutData(new GridData(GridData.BEGINNING, GridData.CENTER, false,
				false, 1, 1));

		_dataset = new CCombo(this, SWT.READ_ONLY | SWT.BORDER);
		_dataset.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, true, false,
				1, 1));
		_dataset.addSelectionListener(this);

		_fieldLabel = new Label(this, SWT.NONE);
		_fieldLabel.setText(TextFactory
				.getText("DatasetParameterSelector.dataset_field"));
		_fieldLabel.setLayoutData(new GridData(GridData.BEGINNING, GridData.CENTER, false,
				false, 1, 1));

		_field = new CCombo(this, SWT.READ_ONLY | SWT.BORDER);
		_field.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, true, false, 1,
				1));
		_field.addSelectionListener(this);

		for (DataSet set : repo.getDatasetList())
		{
			_dataset.add(set.getName());
		}
		_dataset.select(0);
		fillInField();
		setEnabled(false);
		
		layout();
	}

	@Override
	public void setEnabled(boolean enabled)
	{
		_dataset.setEnabled(enabled);
		_field.setEnabled(enabled);
		_datasetLabel.setEnabled(enabled);
		_fieldLabel.setEnabled(enabled);
		
		// Both combos share this as their FocusOut listener while enabled.
		if(enabled)
		{
			// Add the focus out listener to see when someone changes the 
			// selection of the component directly
			addComboListener(SWT.FocusOut, this);
		}
		else
		{
			// Resetting _origDataset means the next dataset focus-out or selection counts as a
			// change, so it refills the fields and notifies the listener.
			removeComboListener(SWT.FocusOut, this);
			
			// Clear the remembered selection when this is disabled to simplify
			// logic
			_origDataset = null;
		}
		
	}

	/**
	 * Simple convenience method to hide boilerplate
	 */
	public void addComboListener(int event, Listener listener)
	{
		_dataset.addListener(event, listener);
		_field.addListener(event, listener);
	}
	
	/**
	 * Simple convenience method to hide boilerplate
	 */
	public void removeComboListener(int event, Listener listener)
	{
		_dataset.removeListener(event, listener);
		_field.removeListener(event, listener);
	}

	/**
	 * fill in the _field CCombo. Set the selection to the first item (if there
	 * are any)
	 */
	private void fillInField()
	{
		// Redraw is suspended while refilling. Every early return below must turn it back on, or
		// the combo stays frozen.
		_field.setRedraw(false);
		_field.removeAll();
		_field.select(-1);
		int idx = _dataset.getSelectionIndex();
		if (idx < 0)
		{
			_field.setRedraw(true);
			return;
		}
		String name = _dataset.getItem(idx);
		if (name == null)
		{
			_field.setRedraw(true);
			return;
		}
		DataSet set = _repo.getDataset(name);
		if (set == null)
		{
			_field.setRedraw(true);
			return;
		}
		_field.setItems(set.getFieldNames());
		_field.deselectAll();
		_field.redraw();
		layout();
		redraw();
		// Selecting the first field comes after redraw is restored. When the dataset has no
		// fields, nothing ends up selected.
		_field.setRedraw(true);

		// Then we'll select the first one
		_field.select(0);
	}

	/**
	 * Enables the widgets directly instead of calling setEnabled, so no FocusOut listener is added
	 * and _origDataset is not cleared. param must not be null once the dataset list has items.
	 */
	public void setReplaceWith(ParamID param)
	{
		if(_debug_progress)
			Debug.log.out("DatasetParameterSelector.setReplaceWith(ParamID) - " + param.toString());

		String[] items = _dataset.getItems();
		_dataset.setEnabled(true);
		_field.setEnabled(true);
		_datasetLabel.setEnabled(true);
		_fieldLabel.setEnabled(true);

		for (int i = 0; i < items.length; i++)
		{
			if (items[i].equals(param.getDataset()))
			{
				// Recording the matched name stops a later focus-out on the same dataset from
				// refilling the fields and losing the field chosen below. When no name matches,
				// the current dataset selection and _origDataset are left as they are.
				_dataset.select(i);
				
				// Remember the last selected dataset 
				_origDataset = _dataset.getItem(i);
			}
		}
		// fillInField selects the first field. It stays selected if param's field is not in the
		// list.
		fillInField();
		items = _field.getItems();
		for (int i = 0; i < items.length; i++)
		{
			if (items[i].equals(param.getField()))
			{
				_field.select(i);
			}
		}
	}

	/**
	 * _origDataset is cleared. Reselecting any dataset afterwards refills the emptied
	 * field list.
	 */
	public void clearSelection()
	{
		_field.removeAll();
		_dataset.deselectAll();
		_origDataset = null;
	}

	@Override
	public void handleEvent(Event event)
	{
        // Only FocusOut is handled. Events from any widget other than the two combos are ignored.
        if (event.type == SWT.FocusOut) 
        {
        	// We just test on FocusOut one event to make life simpler
			if(_debug_progress)
				Debug.log.out("DatasetSelection.handleEvent() - FocusOut, widget: " + event.widget.toString()); 
			if(event.widget == _dataset || event.widget == _field)
			{
				updateSelection((CCombo)event.widget);
			}
		}
	}
	
	/**
	 * Send an event to notify the Parameter Table and Dialog about the 
	 * changing dataset
	 */
	private void updateSelection(CCombo combo)
	{
		if(_debug_progress)	
			Debug.log.out("DatasetParameterSelector.updateSelection() -"); 
		
		if(combo == _dataset)
		{
			// Protect index array bounds
			if(_dataset.getSelectionIndex() >= 0)
			{
				// Refilling and notifying happen only when the dataset name differs from
				// _origDataset. A selection event followed by a focus-out for the same choice is
				// handled once.
				String value = _dataset.getItem(_dataset.getSelectionIndex());
				if(!value.equals(_origDataset))
				{
					fillInField();
					_origDataset = value;
					
					if(_debug_progress)
						Debug.log.out("DatasetParameterSelector.updateSelection() - _origDataset = " + value);
					
					// Now make the updated parameter, if the dataset has a field
					if(_field.getSelectionIndex() >= 0)
					{
						// The listener hears of a dataset change only when the new dataset has at
						// least one field.
						ParamID pid = new ParamID(_dataset.getItem(_dataset.getSelectionIndex()), _field.getItem(_field.getSelectionIndex()));
						if(_listener != null)
						{
							_listener.updateDataset(pid, this);
						}
					}
				}
			}
		}
		else if(combo == _field)
		{
			// If there is a selection made
			// get the current dataset and field
			if(_field.getSelectionIndex() >= 0)
			{
				// There is no change check for fields. A selection followed by a focus-out
				// notifies the listener twice with the same ParamID.
				String value = _field.getItem(_field.getSelectionIndex());
				
				// If a dataset is selected
				if(_dataset.getSelectionIndex() >= 0)
				{
					if(_debug_progress)
						Debug.log.out("DatasetParameterSelector.updateSelection() - update selected dataset, field = " + value);
					ParamID pid = new ParamID(_dataset.getItem(_dataset.getSelectionIndex()), value);
					if(_listener != null)
					{
						_listener.updateDataset(pid, this);
					}
				}
			}
		}
	}

        /**
         * Returns null unless both a dataset and a field are selected.
         */
        public ParamID getSelectedParamID()
        {
                // Protect from array bounds
                if(_dataset.getSelectionIndex() >= 0
                        && _field.getSelectionIndex() >= 0)
                {
                        String value = _field.getItem(
                                _field.getSelectionIndex());
                        return new ParamID(
                                _dataset.getItem(_dataset.getSelectionIndex()),
                                value);
                }
                else return null;
        }


	private Repository				_repo;
	private Label					_datasetLabel;
	private Label					_fieldLabel;
	private CCombo					_dataset;
	private CCombo					_field;
	private String					_origDataset;
	private DatasetParameterSelectorListener	_listener;
	public static boolean			_debug_progress 
            = DebugProperties.getDebugState("DatasetSelection.progress");

	/**
	 * Selection goes through the same path as focus-out, so the _origDataset check applies to
	 * both.
	 */
	public void widgetSelected(SelectionEvent e)
	{
		if(e.widget == _dataset)
		{
			if(_debug_progress)
				Debug.log.out("DatasetParameterSelector.widgetSelected() - dataset");
			
			updateSelection((CCombo)e.widget);
		}
		else if(e.widget == _field)
		{
			if(_debug_progress)
				Debug.log.out("DatasetParameterSelector.widgetSelected() - field");
			
			updateSelection((CCombo)e.widget);
		}
	}

	@Override
	public void widgetDefaultSelected(SelectionEvent e)
	{
		// Ignored
	}

	public boolean validDatasetSelected()
	{
		if(_dataset.getSelectionIndex() >= 0
				&& _field.getSelectionIndex() >= 0)
					return true;
		else
			return false;
	}

}
