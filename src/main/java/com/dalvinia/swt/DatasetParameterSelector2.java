package com.dalvinia.swt;

import com.webperfcenter.param.DataSet;
import com.webperfcenter.param.ParamID;
import com.webperfcenter.util.ArrayUtils;
import com.webperfcenter.util.Debug;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.realbrowsers.model.testcase.ITestcase;
import com.dalvinia.repository.Repository;
import com.dalvinia.util.NameUtils;
import com.dalvinia.util.Utils;

import java.text.Collator;
import java.util.Collections;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

/**
 * Display two comboboxes that allow the user to select a single parameter from
 * the repository. Additionally, the currently selected parameter can be reset.
 *
 */
public class DatasetParameterSelector2
{
	/**
	 * The listeners below reference _selection_helper and _initialization_assistant only when
	 * events fire. Both are assigned before initDatasetSelection, which needs them.
	 */
	public DatasetParameterSelector2(Composite parent, Repository repo, ITestcase testcase)
	{
		_repository = repo;

		_body = new Composite(parent, SWT.NONE);
		_body.setLayout(new GridLayout(2, false));

		Label datasetLabel = new Label(_body, SWT.NONE);
		datasetLabel.setText(TextFactory.getText("DatasetParameterSelector.dataset_choice")); // NON-NLS-1
		datasetLabel.setLayoutData(new GridData(GridData.END, GridData.CENTER, false, false));

		_dataset = new Combo(_body, SWT.READ_ONLY | SWT.DROP_DOWN | SWT.BORDER);
		_dataset.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, true, false));
		List<String> names = NameUtils.getNames(repo.getDatasetList());
		// Names are sorted with the locale Collator. Combo indexes, including those used by
		// initDatasetSelection, refer to this sorted order.
		Collections.sort(names, Collator.getInstance());
		_dataset.setItems(names.toArray(new String[names.size()]));
		_dataset.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e)
			{
				// Refill the fields with a suggested one and remember the dataset for this
				// testcase before notifying, so listeners see the new field.
				String dsname = _dataset.getText();
				updateFieldValues(dsname, true);
				if(_initialization_assistant != null)
					_initialization_assistant.setSelectedDataset(dsname);
				fireParameterChanged();
			}
		});

		Label fieldLabel = new Label(_body, SWT.NONE);
		fieldLabel.setText(TextFactory.getText("DatasetParameterSelector.dataset_field")); // NON-NLS-1
		fieldLabel.setLayoutData(new GridData(GridData.END, GridData.CENTER, false, false));

		_field = new Combo(_body, SWT.READ_ONLY | SWT.DROP_DOWN | SWT.BORDER);
		_field.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, true, false));
		_field.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e)
			{
				_selection_helper.setUserSelectedField(_field.getText());
				fireParameterChanged();				
			}
		});
		_selection_helper = new FieldSelectionAssistant();
		if(testcase != null)
			_initialization_assistant = new DatasetSelectionAssistant(testcase);
		else
			_initialization_assistant = null;
		initDatasetSelection();
	}

	/**
	 * Returns null if either combo shows empty text.
	 */
	public ParamID getParameter()
	{
		final String ds = _dataset.getText();
		if(isEmpty(ds))
			return null;

		final String field = _field.getText();
		if(isEmpty(field))
			return null;

		return new ParamID(ds, field);
	}

	/**
	 * Listeners are not notified. A null param clears the fields, the assistant's dataset and the
	 * user field choice.
	 */
	public void setParameter(ParamID param)
	{
		// Update the combo boxes
		String dsname = null;
		String fieldname = null;
		_dataset.deselectAll();
		if(param == null)
		{
			_field.removeAll();
		}
		else
		{
			dsname = param.getDataset();
			_dataset.setText(dsname);
			// autoselect is false, so the field comes from param rather than from a suggestion.
			updateFieldValues(dsname, false);
			fieldname = param.getField();
			_field.setText(fieldname);
		}

		// Select the new dataset within the assistant
		if(_initialization_assistant != null)
			_initialization_assistant.setSelectedDataset(dsname);

		_selection_helper.setUserSelectedField(fieldname);
	}

	/**
	 * Tries the remembered dataset first, if it is still in the list. Otherwise it takes the first
	 * dataset with at least one field, and otherwise it selects index 0 with an empty field list.
	 * The assistant is updated only by the user, not here.
	 */
	public void initDatasetSelection()
	{
		_selection_helper.setUserSelectedField(null);

		// If the initialization assistant was able to provide a starting point
		// for the user selection, then we use it
		final String[] available_datasets = _dataset.getItems();
		if(_initialization_assistant != null)
		{
			final String dsname = _initialization_assistant.getSelectedDataset();
			if(!isEmpty(dsname))
			{
				final int dsindex = ArrayUtils.indexOf(available_datasets, dsname);
				if(dsindex >= 0)
				{
					_dataset.select(dsindex);
					updateFieldValues(dsname, true);
					return;
				}
			}
		}

		// Looks like there was nothing specified, so run across the list of
		// datasets until we see one that has fields in it to use
		for (int idx = 0; idx < available_datasets.length; idx++)
		{
			// Datasets the repository no longer knows are skipped.
			final String dsname = available_datasets[idx];
			final DataSet dataset = _repository.getDataset(dsname);
			if (dataset != null)
			{
				final String[] fields = dataset.getFieldNames();
				if (fields.length > 0)
				{
					_dataset.select(idx);
					_field.setItems(fields);
					_field.select(_selection_helper.suggestField(fields));
					return;
				}
			}
		}

		// There aren't any usable datasets, so just clear the fields in the
		// hope that the user will understand and figure out what to do
		_dataset.select(0);
		_field.removeAll();
	}

	public void setFieldNameHint(String name_hint)
	{
		_selection_helper.setFieldNameHint(name_hint);
	}

	/**
	 * LAST_ASSISTANT is static, so the dataset remembered here is offered to the next selector
	 * built for a testcase of the same name. Without a testcase there is no assistant and nothing
	 * is stored.
	 */
	public void rememberUserSelection()
	{
		if(_initialization_assistant != null)
			LAST_ASSISTANT = _initialization_assistant;
	}

	/**
	 * Turning this on without a testcase stores null and drops whatever was remembered. Turning it
	 * off clears only this selector's own entry, so another selector's memory survives.
	 */
	public void setAutoRememberUserSelection(boolean auto)
	{
		if(auto)
			LAST_ASSISTANT = _initialization_assistant;
		else if(LAST_ASSISTANT == _initialization_assistant)
			LAST_ASSISTANT = null;
	}

	public Control getControl()
	{
		return _body;
	}

	private static boolean isEmpty(String str)
	{
		return ((str == null) || (str.length() == 0));
	}

	/**
	 * Update the field combobox based on a specified dataset. A dataset may not
	 * be specified or a dataset that is not known to the repository indicates
	 * that the fields list should just be cleared.
	 */
	void updateFieldValues(String dsname, boolean autoselect_field)
	{
		// An empty or unknown dataset name clears the field list.
		DataSet dataset = null;
		if(!isEmpty(dsname))
			dataset = _repository.getDataset(dsname);

		if(dataset == null)
		{
			_field.removeAll();
			return;
		}

		final String[] fields = dataset.getFieldNames();
		_field.setItems(fields);
		if(autoselect_field)
			_field.select(_selection_helper.suggestField(fields));
	}

	/**
	 * Send an event to notify anyone listening that the parameter has changed.
	 */
	void fireParameterChanged()
	{
		// The parameter is computed once, and every listener gets the same value, possibly null. A
		// listener that throws is logged, and the rest are still called.
		final ParamID param = getParameter();
		for (DatasetParameterSelectorListener listener : _listeners)
		{
			try
			{
				listener.updateDataset(param, this);
			}
			catch(RuntimeException re)
			{
				Debug.log.out("DatasetParameterSelector2.fireParameterChanged() - error dispatching listener", re);
			}
		}
	}

	public void addListener(DatasetParameterSelectorListener listener)
	{
		// Rejecting null keeps fireParameterChanged from calling a null listener.
		if(listener == null)
			throw new NullPointerException("listener");
		_listeners = ArrayUtils.addTo(_listeners, listener);
	}

	public void removeListener(DatasetParameterSelectorListener listener)
	{
		_listeners = ArrayUtils.removeFrom(_listeners, listener);
	}

	/**
	 * Stores some state for how the user interacted with the selection comboboxes
	 */
	private static final class DatasetSelectionAssistant
	{
		public DatasetSelectionAssistant(ITestcase testcase)
		{
			_testcase_name = testcase.getName();

			// Automatically reselect the dataset from the last time when
			// the selection assistant is created for the same testcase
			final DatasetSelectionAssistant other = LAST_ASSISTANT;
			// The dataset is copied only when the testcase names match. Different testcases with
			// the same name therefore share it.
			if(other != null && Utils.equal(other._testcase_name, _testcase_name))
				_dataset_name = other._dataset_name;
		}

		public void setSelectedDataset(String dataset)
		{
			_dataset_name = dataset;
		}

		public String getSelectedDataset()
		{
			return _dataset_name;
		}

		private final String _testcase_name;

		private String _dataset_name;
	}

	private final Repository _repository;
	final Combo _dataset;
	final Combo _field;
	private final Composite _body;
	private DatasetParameterSelectorListener[] _listeners = new DatasetParameterSelectorListener[0];
	final FieldSelectionAssistant _selection_helper;
	final DatasetSelectionAssistant _initialization_assistant;
	/**
	 * Shared by every selector in the JVM.
	 */
	static DatasetSelectionAssistant LAST_ASSISTANT = null;
}
