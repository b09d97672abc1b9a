/*
 * A modal dialog wrapping an ImportConfigurationPanel. createDialogArea fills the panel from the
 * given configuration, or from a new one carrying only the dataset name. Every panel change runs
 * stateChanged, which enables OK only when a filename and a non-empty name are set. okPressed
 * reads the dataset, and callers take the result from getDataset and getImportConfig once the
 * dialog closes.
 */
package com.dalvinia.plugin.wpicore.editors.dataset;

import com.webperfcenter.param.DataSet;
import com.webperfcenter.param.DatasetImportConfiguration;
import com.webperfcenter.util.StateChangeEvent;
import com.webperfcenter.util.StateChangeListener;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.repository.Repository;
import com.dalvinia.swt.WPModalDialog;

import java.io.IOException;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/**
 * Asks for a file and how to read it (ImportConfigurationPanel), and reads it into a dataset on
 * OK. The dialog stays open when the file cannot be read.
 */
public class DatasetImportDialog extends WPModalDialog implements StateChangeListener
{
	/** With a dataset name the import targets that existing dataset; the config seeds the panel. */
	public DatasetImportDialog(Shell shell, Repository repository, String dataset_name, DatasetImportConfiguration config)
	{
		super(shell);
		_repository = repository;
		_dataset_name = dataset_name;
		_initial = config;
	}

	@Override
	public String getTitle()
	{
		return TextFactory.getText("DatasetImportDialog.title");
	}

	@Override
	protected Control createDialogArea(Composite parent)
	{
		Composite area = (Composite)super.createDialogArea(parent);
		_panel = new ImportConfigurationPanel(area, SWT.NONE);
		_panel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		DatasetImportConfiguration config = _initial;
		if (config == null)
		{
			config = new DatasetImportConfiguration();
			config._name = _dataset_name;
		}
		// The last argument is true only when no dataset name was given to the constructor.
		_panel.setConfiguration(config, _repository, _dataset_name == null);
		_panel.addStateChangeListener(this);
		return area;
	}

	@Override
	protected Control createButtonBar(Composite parent)
	{
		Control bar = super.createButtonBar(parent);
		// The OK button exists only once the button bar is built, which JFace does after the
		// dialog area, so the initial enabled state is set here.
		stateChanged(null);
		return bar;
	}

	@Override
	public void stateChanged(StateChangeEvent event)
	{
		DatasetImportConfiguration config = _panel.getCurrentConfiguration();
		// Example: a chosen file with an empty name leaves OK disabled, as does a name with no
		// file.
		boolean complete = config._filename != null && config._name != null && config._name.length() > 0;
		// Panel events can arrive before the button bar exists; the null check skips them.
		if (getButton(IDialogConstants.OK_ID) != null)
		{
			getButton(IDialogConstants.OK_ID).setEnabled(complete);
		}
	}

	@Override
	protected void okPressed()
	{
		_config = _panel.getCurrentConfiguration();
		try
		{
			_dataset = _config.readDataSet();
		}
		catch (IOException e)
		{
			_dataset = null;
			MessageDialog.openError(getShell(), getTitle(), TextFactory.getText("DatasetImportDialog.read_failed", new Object[]{_config._filename, e.getMessage()}));
			// Returning without super.okPressed keeps the dialog open, and _dataset stays null, so
			// getDataset reports no result.
			return;
		}
		super.okPressed();
	}

	/** The dataset read on OK, or null. */
	public DataSet getDataset()
	{
		return _dataset;
	}

	public DatasetImportConfiguration getImportConfig()
	{
		return _config;
	}

	private final Repository _repository;
	private final String _dataset_name;
	private final DatasetImportConfiguration _initial;
	private ImportConfigurationPanel _panel;
	private DatasetImportConfiguration _config;
	private DataSet _dataset;
}
