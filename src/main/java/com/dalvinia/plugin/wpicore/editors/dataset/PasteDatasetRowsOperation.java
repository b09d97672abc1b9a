package com.dalvinia.plugin.wpicore.editors.dataset;

import com.webperfcenter.param.DataSet;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.util.CollectionUtils;
import com.dalvinia.util.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.AbstractOperation;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.swt.widgets.Table;

class PasteDatasetRowsOperation extends AbstractOperation {
	PasteDatasetRowsOperation(DatasetEditorPane editor, DatasetRowSelectionSnapshot snapshot) {
		super(TextFactory.getText("DatasetEditor.pasterows")); //$NON-NLS-1$
		_editor = editor;
		_insert = snapshot;
	}

	@Override
	public IStatus execute(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
		// The undo copy is taken before run, so it also predates fields that createFieldMap
		// appends; undo restores both.
		DataSet target_dataset = _editor._dataset;

		// Create undo snapshot of values in table
		_undo_copy = new DataSet("Undo Copy", target_dataset.getFieldNames(), target_dataset.peekValues()); //$NON-NLS-1$

		// Insert into table after selected row
		_target_row = getInsertionIndex();

		// _target_row is fixed here and reused by redo, so redo inserts at the same row whatever
		// is selected at that time.
		IStatus result = run(monitor, info);
		if (result.isOK()) {
			int rows_added = _insert.peekDataSet().getNumberRows();

			// Update selection/focus to added range
			Table table = _editor._table.getControl();
			// For example, inserting 2 rows at row 3 selects rows 3 to 4.
			table.setSelection(_target_row, _target_row + rows_added - 1);
			table.showSelection();
			_editor._table.fireSelectionChanged();
		}

		return result;
	}

	private int getInsertionIndex() {
		int selection = _editor._table.getControl().getSelectionIndex();
		// With no selection, rows are appended at the end; otherwise they go after the selected
		// row, so selection 4 inserts at 5.
		if (selection < 0) {
			return _editor._dataset.getNumberRows();
		} else {
			return selection + 1;
		}
	}

	@Override
	public IStatus redo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
		return run(monitor, info);
	}

	// =====================[ Undo ]=====================

	@Override
	public boolean canUndo() {
		return _undo_copy != null;
	}

	@Override
	public IStatus undo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
		DataSet target_dataset = _editor._dataset;

		// Reset from the backup copy
		target_dataset.importData(_undo_copy);

		// Remove old selection
		_editor._table.getControl().deselectAll();

		// Rebuild the table from the restored data
		_editor._table.refreshDataset();
		_editor._table.fireSelectionChanged();
		return Status.OK_STATUS;
	}

	// =====================[ Implementation ]=====================

	private IStatus run(IProgressMonitor monitor, IAdaptable info) {
		DataSet incoming_dataset = _insert.peekDataSet();
		DataSet target_dataset = _editor._dataset;

		Set<String> duplicates = CollectionUtils.getDuplicates(Arrays.asList(incoming_dataset.getFieldNames()));
		// Both checks run before anything is changed, so an error status leaves the target
		// untouched. Unique names keep the name-based field mapping unambiguous.
		if (!duplicates.isEmpty()) {
			return new Status(IStatus.ERROR, "com.dalvinia.wpicore", "Duplicate field names in selection: " + StringUtils.formatForHumans(duplicates)); //$NON-NLS-1$ //$NON-NLS-2$
		}
		duplicates = CollectionUtils.getDuplicates(Arrays.asList(target_dataset.getFieldNames()));
		if (!duplicates.isEmpty()) {
			return new Status(IStatus.ERROR, "com.dalvinia.wpicore", "Duplicate field names in target: " + StringUtils.formatForHumans(duplicates)); //$NON-NLS-1$ //$NON-NLS-2$
		}

		// Create a map of fields in new data to the field in the dataset
		int[] field_map = createFieldMap();

		// Set the values
		int newrows = incoming_dataset.getNumberRows();
		// The empty rows are inserted first so the setValue calls below address existing rows.
		target_dataset.addRows(_target_row, incoming_dataset.getNumberRows());
		for (int field = 0; field < field_map.length; field++) {
			for (int row = 0; row < newrows; row++) {
				byte[] incoming_value = incoming_dataset.getByteValue(field, row);
				target_dataset.setValue(_target_row + row, field_map[field], incoming_value);
			}
		}

		// target_dataset now has more rows than the table in the editor
		// Add these new rows and update the values
		_editor._table.refreshDataset();
		return Status.OK_STATUS;
	}

	private int[] createFieldMap() {

		// The field map we will generate
		String[] incoming_fields = _insert.peekDataSet().getFieldNames();
		int[] field_map = new int[incoming_fields.length];

		// Working field index names - we track fields not matching here
		List<String> target_fields = new ArrayList<String>();
		Collections.addAll(target_fields, _editor._dataset.getFieldNames());

		// Loop through the fields we have to add to determine the position in
		// the target
		for (int i = 0; i < incoming_fields.length; i++) {
			String field = incoming_fields[i];
			// Names are unique here, so indexOf gives the one match. A missing field is appended
			// to the dataset and the working list alike, so its index is the old size. Target [a,
			// b] and incoming [b, c] give map [1, 2], and c is added.
			int tgt_index = target_fields.indexOf(field);

			// Append these fields to target dataset
			if (tgt_index < 0) {
				tgt_index = target_fields.size();
				_editor._dataset.addField(field);
				target_fields.add(field);
			}
			field_map[i] = tgt_index;
		}
		return field_map;
	}

	// =====================[ Fields ]=====================

	private final DatasetEditorPane _editor;
	private final DatasetRowSelectionSnapshot _insert;
	private DataSet _undo_copy;

	/** The location of the first new row */
	private int _target_row;
}
