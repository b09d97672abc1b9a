/*
 * Connects the dataset editor's cut, copy, paste and delete commands to its table and the system
 * clipboard. A row-selection listener stores the selected row count and field index, then has the
 * copy, cut and delete handlers recompute whether they are enabled from the test methods. Copy
 * puts a selection snapshot on the clipboard as HTML, tab-separated text and a Java object. Paste
 * reads back only the object form and runs it as an undoable operation, as are row and field
 * removal. The clipboard is disposed together with the editor control.
 */
package com.dalvinia.plugin.wpicore.editors.dataset;

import com.webperfcenter.util.Debug;
import com.dalvinia.plugin.wpicore.clipboard.ObjectTransfer;

import java.util.Arrays;
import java.util.Collection;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.HTMLTransfer;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.dnd.TransferData;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.handlers.IHandlerActivation;
import org.eclipse.ui.handlers.IHandlerService;

/**
 * Implements commands for going from/to clipboard (cut, copy,paste), deleting a set of dataset rows and deleting a column
 */

final class CommandManager
{

	CommandManager(DatasetEditorPane editor)
	{
		_editor = editor;
		Control ctrl = editor.getControl();
		// The clipboard is bound to the control's display and released by the dispose listener
		// below.
		_clipboard = new Clipboard(ctrl.getDisplay());
		getTableViewer().addRowSelectionListener(
				new DatasetTableViewer.DatasetSelectionListener()
				{
					@Override
					public void selectionChanged(DatasetTableViewer viewer,
							int rowsselected, int selectedFieldIndex)
					{
						updateSelection(rowsselected, selectedFieldIndex);
					}
				});

		ctrl.addDisposeListener(new DisposeListener()
		{
			@Override
			public void widgetDisposed(DisposeEvent e)
			{
				_clipboard.dispose();
			}
		});
	}




	public Collection<IHandlerActivation> registerHandlers(IHandlerService service)
	{
		// The standard workbench edit command ids are mapped to this manager's handlers, and the
		// activations are returned to the caller.
		return Arrays.asList(
			 service.activateHandler("org.eclipse.ui.edit.cut", _cut),
			 service.activateHandler("org.eclipse.ui.edit.copy", _copy),
			 service.activateHandler("org.eclipse.ui.edit.paste", _paste),
			 service.activateHandler("org.eclipse.ui.edit.delete", _delete)
		);
	}

	void refreshPasteState()
	{
		// Passing null is enough because each handler's setEnabled ignores the context and
		// recomputes from this manager's state.
		_paste.setEnabled(null);
	}

	//Internal framework hooks ---------------------------------------

	void performCopy()
	{
		DatasetRowSelectionSnapshot snapshot = getSnapshot();
		// Data objects and transfers pair up by index, so HTML, text and the snapshot object must
		// stay in the same order as their transfers.
		_clipboard.setContents(new Object[]
			{
				snapshot.getHtml(), snapshot.getTsv(), snapshot
			},
				new Transfer[]
					{
						HTMLTransfer.getInstance(), TextTransfer.getInstance(),
						DATASET_ROW_TRANSFER
					});
	}


	void updateSelection(int rows, int selected_field)
	{
		_row_selection_count = rows;
		_selected_field = selected_field;
		// Paste is not recomputed here because it depends on write access and clipboard contents,
		// not on the selection.
		_copy.setEnabled(null);
		_cut.setEnabled(null);
		_delete.setEnabled(null);
	}

	boolean testCanCopy()
	{
		return (_row_selection_count > 0);
	}

	boolean testCanPaste()
	{
		// Paste needs a write-enabled repository and clipboard data in the dataset-row object
		// format; HTML or plain text alone does not enable it.
		if (!_editor._repo.isWriteEnabled())
		{
			return false;
		}
		for (TransferData td : _clipboard.getAvailableTypes())
		{
			if (DATASET_ROW_TRANSFER.isSupportedType(td))
			{
				return true;
			}
		}
		return false;
	}

	boolean testCanDeleteRows()
	{
		if (!_editor._repo.isWriteEnabled())
		{
			return false;
		}
		return (_row_selection_count > 0);
	}

	boolean testCanDeleteField()
	{
		// _selected_field is -1 until the first selection event, and the editor decides whether
		// that index can be removed.
		return _editor.isRemoveFieldAllowed(_selected_field);
	}

	void performPaste()
	{
		DatasetRowSelectionSnapshot snapshot =
			(DatasetRowSelectionSnapshot)
				_clipboard.getContents(DATASET_ROW_TRANSFER);
		// If the object form is not on the clipboard, the code logs, beeps and runs no operation.
		if (snapshot == null)
		{
			Debug.log.out("DatasetCommandManager - no dataset rows on clipboard?");
			_editor.getControl().getDisplay().beep();
			return;
		}
		_editor._operation_support.runOperation(
				new PasteDatasetRowsOperation(_editor, snapshot)
		);
	}

	void performRemoveRows()
	{
		_editor._operation_support.runOperation(
				new RemoveDatasetRowsOperation(_editor)
		);
	}

	void performRemoveField()
	{
		_editor._operation_support.runOperation(
				new RemoveDatasetFieldOperation(_editor, _selected_field)
		);
	}

	void performDelete()
	{
		// Both checks run, so when rows are selected and the field is removable, the rows are
		// removed first and then the field.
		if (testCanDeleteRows())
		{
			performRemoveRows();
		}
		if (testCanDeleteField())
		{
			performRemoveField();
		}
	}

	//internal ------------------------------------------

	private DatasetRowSelectionSnapshot getSnapshot()
	{
		// A new snapshot is built from the table viewer on every copy.
		return new DatasetRowSelectionSnapshot(getTableViewer());
	}

	private DatasetTableViewer getTableViewer()
	{
		return _editor._table;
	}

	class CopyHandler extends AbstractHandler
	{

		@Override
		public void setEnabled(Object evaluationContext)
		{
			setBaseEnabled(testCanCopy());
		}

		@Override
		public Object execute(ExecutionEvent event) throws ExecutionException
		{
			performCopy();
			// Copy has just changed the clipboard, so paste's enablement is recomputed at once.
			refreshPasteState();
			return null;
		}
	}


	class PasteHandler extends AbstractHandler
	{

		@Override
		public void setEnabled(Object evaluationContext)
		{
			setBaseEnabled(testCanPaste());
		}

		@Override
		public Object execute(ExecutionEvent event) throws ExecutionException
		{
			performPaste();
			return null;
		}
	}


	class CutHandler extends AbstractHandler
	{

		@Override
		public void setEnabled(Object evaluationContext)
		{
			setBaseEnabled(testCanDeleteRows() && testCanCopy());
		}

		@Override
		public Object execute(ExecutionEvent event) throws ExecutionException
		{
			// Copy runs before removal, while the rows are still in the table.
			performCopy();
			performRemoveRows();
			refreshPasteState();
			return null;
		}
	}


	class DeleteHandler extends AbstractHandler
	{

		@Override
		public void setEnabled(Object evaluationContext)
		{
			// Exclusive or: Delete is enabled when exactly one of field removal and row removal
			// applies, and disabled when both or neither do.
			setBaseEnabled(testCanDeleteField() ^ testCanDeleteRows());
		}

		@Override
		public Object execute(ExecutionEvent event) throws ExecutionException
		{
			performDelete();
			return null;
		}
	}




	//private fields------------------------------------------------------------------
	private final CutHandler _cut = new CutHandler();
	private final CopyHandler _copy = new CopyHandler();
	private final PasteHandler _paste = new PasteHandler();
	private final DeleteHandler _delete = new DeleteHandler();

	private final DatasetEditorPane _editor;
	/**
	 * Written only by updateSelection and read by the copy, cut and delete checks.
	 */
	private int _row_selection_count = 0;
	private int _selected_field = -1;
	final Clipboard _clipboard;

	/**
	 * A single transfer type is used to write snapshots, detect them on the clipboard and read
	 * them back.
	 */
	private static final ObjectTransfer DATASET_ROW_TRANSFER =
			new ObjectTransfer(DatasetRowSelectionSnapshot.class);
}
