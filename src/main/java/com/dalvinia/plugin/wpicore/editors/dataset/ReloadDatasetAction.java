/*
 * Gets a fresh copy of the dataset's contents, either by reading again the source file named in
 * its import configuration or through the import dialog. The result is handed to the editor's
 * operation support as a ReloadDatasetOperation, so the reload can be undone. init must be called
 * with the editor before run, because both the dialog's shell and the operation support come from
 * that editor.
 */
package com.dalvinia.plugin.wpicore.editors.dataset;

import com.webperfcenter.param.DataSet;
import com.webperfcenter.param.DatasetImportConfiguration;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.repository.Repository;

import java.io.File;
import java.io.IOException;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.window.Window;

/**
 * Reloads the dataset from the file it was imported from (reload) or imports a file chosen in the
 * import dialog into it. A reload without a readable source file falls back to the dialog.
 */
class ReloadDatasetAction
{
	ReloadDatasetAction(Repository repo, DataSet dataset, boolean reload)
	{
		_repo = repo;
		_dataset = dataset;
		_reload = reload;
	}

	void init(DatasetEditorPane editor)
	{
		_editor = editor;
	}

	public void run(IAction action)
	{
		DatasetImportConfiguration config = _dataset.getImportConfig();
		DataSet imported = null;
		try
		{
			// The silent path needs all three conditions: a reload was asked for, a file name is
			// stored, and that name still names a regular file. Otherwise the dialog opens,
			// prefilled from config, which may be null here.
			if (_reload && config != null && config._filename != null && new File(config._filename).isFile())
			{
				// The dataset's own stored configuration is changed in place: it takes the
				// dataset's name and has its new-set flag cleared before the read.
				config._name = _dataset.getName();
				config._new_set = false;
				imported = config.readDataSet();
			}
			else
			{
				DatasetImportDialog dialog = new DatasetImportDialog(_editor.getControl().getShell(), _repo, _dataset.getName(), config);
				if (dialog.open() != Window.OK)
				{
					return;
				}
				imported = dialog.getDataset();
			}
		}
		catch (IOException e)
		{
			// A failed read or import only shows the message, and the dataset is left as it was.
			MessageDialog.openError(_editor.getControl().getShell(), TextFactory.getText("Reload"), e.getMessage());
			return;
		}
		if (imported != null)
		{
			_editor._operation_support.runOperation(new ReloadDatasetOperation(_editor, imported));
		}
	}

	private final Repository _repo;
	private final DataSet _dataset;
	private final boolean _reload;
	private DatasetEditorPane _editor;
}
