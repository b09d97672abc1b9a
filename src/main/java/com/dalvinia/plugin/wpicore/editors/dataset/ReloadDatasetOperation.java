/*
 * Swaps the edited dataset's contents for an imported dataset, as an undoable operation. execute
 * first snapshots the current name, fields, values and import configuration into _old. undo then
 * applies that snapshot, and redo applies the import again. Both go through apply, which also
 * clears and refreshes the table.
 */
package com.dalvinia.plugin.wpicore.editors.dataset;

import com.webperfcenter.param.DataSet;
import com.webperfcenter.param.DatasetImportConfiguration;
import com.webperfcenter.util.TextFactory;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.AbstractOperation;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Replaces the fields and values of the edited dataset with freshly imported ones, and keeps the
 * import configuration for the next reload.
 */
public class ReloadDatasetOperation extends AbstractOperation
{
	ReloadDatasetOperation(DatasetEditorPane editor, DataSet imported)
	{
		super(TextFactory.getText("Reload"));
		_editor = editor;
		_imported = imported;
	}

	@Override
	public IStatus execute(IProgressMonitor monitor, IAdaptable info) throws ExecutionException
	{
		DataSet ds = _editor._dataset;
		// The snapshot is taken at execute rather than in the constructor, so undo restores the
		// state just before this reload, import configuration included.
		_old = new DataSet(ds.getName(), ds.getFieldNames(), ds.getCopyOfValues());
		_old.setImportConfig(ds.getImportConfig());
		return apply(_imported);
	}

	@Override
	public IStatus redo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException
	{
		return apply(_imported);
	}

	@Override
	public IStatus undo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException
	{
		return apply(_old);
	}

	private IStatus apply(DataSet source)
	{
		// Any open cell editor is cancelled before the data changes under it.
		_editor.cancelActiveCellEditor();
		// The configuration is read from source first and set again after importData, so the
		// edited dataset ends up with source's configuration. For undo, that is the configuration
		// saved by execute.
		DatasetImportConfiguration config = source.getImportConfig();
		_editor._dataset.importData(source);
		_editor._dataset.setImportConfig(config);
		// The selection is cleared because old row indices need not exist in the new data.
		_editor._table.getControl().deselectAll();
		_editor._table.refreshDataset();
		return Status.OK_STATUS;
	}

	private final DatasetEditorPane _editor;
	private final DataSet _imported;
	private DataSet _old;
}
