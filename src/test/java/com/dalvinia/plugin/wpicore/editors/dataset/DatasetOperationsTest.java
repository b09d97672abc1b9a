/*
 * Runs the dataset editor's remove, fill and reload operations against a real DatasetEditorPane
 * built on a dataset with one field and three rows. It checks both the DataSet model and the
 * pane's SWT table after execute, undo and redo. open builds a fresh shell, dataset and pane
 * before every test. close disposes the shell and then ends the static Platform mock, so tests
 * share no state. The workbench is a dynamic proxy that returns null from every method, which is
 * all the pane needs to be built here.
 */
package com.dalvinia.plugin.wpicore.editors.dataset;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dalvinia.plugin.wpicore.editors.OperationHelper;
import com.dalvinia.repository.WptRepository;
import com.webperfcenter.param.DataSet;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.runtime.Platform;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbench;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.mockito.MockedStatic;
import org.mockito.Mockito;

/** The dataset editor's undoable edits, run against a real editor pane. */
class DatasetOperationsTest
{
	@BeforeEach
	void open()
	{
		// outside the platform no bundle holds the icons: each is the missing-image placeholder
		_platform = Mockito.mockStatic(Platform.class);
		_shell = new Shell(Display.getDefault());
		// Field names come first, then one value array per field: here field "name" holds rows a,
		// b, c.
		_dataset = new DataSet("users", new String[]{"name"}, new String[][]{{"a", "b", "c"}});
		IWorkbench workbench = (IWorkbench)Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{IWorkbench.class}, (p, m, a) -> null);
		_pane = new DatasetEditorPane(new OperationHelper(workbench), _shell, new WptRepository(), _dataset);
	}

	@AfterEach
	void close()
	{
		_shell.dispose();
		// Closing the static mock restores the real Platform for later tests on the same thread.
		_platform.close();
	}

	/**
	 * Reads field 0 from top to bottom, so each assertion compares the whole column in row order.
	 */
	private String[] column()
	{
		String[] values = new String[_dataset.getNumberRows()];
		for (int row = 0; row < values.length; row++)
			values[row] = _dataset.getValue(0, row);
		return values;
	}

	@Test
	void removingSelectedRowsIsUndoneAndRedone() throws Exception
	{
		// Selects rows 0 and 2 (a and c). The operation takes its rows from the table selection,
		// so only b is left.
		_pane._table.getControl().setSelection(new int[]{0, 2});
		RemoveDatasetRowsOperation op = new RemoveDatasetRowsOperation(_pane);
		op.execute(null, null);
		assertArrayEquals(new String[]{"b"}, column());
		assertEquals(1, _pane._table.getControl().getItemCount());

		op.undo(null, null);
		assertArrayEquals(new String[]{"a", "b", "c"}, column());
		op.redo(null, null);
		assertArrayEquals(new String[]{"b"}, column());
	}

	@Test
	void fillingAddsRowsForExtraValuesAndUndoRestoresTheValuesBeforeTheFill() throws Exception
	{
		List<String> values = Arrays.asList("1", "2", "3", "4");
		// As the pane's Fill button does: the fill dialog's OK fills the field, then the operation runs.
		_dataset.setValues(0, values);
		// Four values against three rows: the fourth adds a row, which the table's item count
		// shows. Undo must return to a, b, c even though the field already held the new values
		// when the operation was built.
		FillDatasetFieldOperation op = new FillDatasetFieldOperation(_pane, 0, values);
		op.execute(null, null);
		assertArrayEquals(new String[]{"1", "2", "3", "4"}, column());
		assertEquals(4, _pane._table.getControl().getItemCount());

		op.undo(null, null);
		assertArrayEquals(new String[]{"a", "b", "c"}, column());
	}

	@Test
	void aReloadReplacesFieldsAndKeepsTheImportSettings() throws Exception
	{
		DataSet imported = new DataSet("users", new String[]{"login", "password"}, new String[][]{{"x"}, {"y"}});
		com.webperfcenter.param.DatasetImportConfiguration config = new com.webperfcenter.param.DatasetImportConfiguration();
		imported.setImportConfig(config);
		// The imported set has two fields of one value each. After execute the dataset must carry
		// the imported config and the pane's table must show two columns.
		ReloadDatasetOperation op = new ReloadDatasetOperation(_pane, imported);
		op.execute(null, null);
		assertArrayEquals(new String[]{"login", "password"}, _dataset.getFieldNames());
		assertEquals(config, _dataset.getImportConfig());
		assertEquals(2, _pane._table.getControl().getColumnCount());

		// Undo restores the field list as well as the original rows.
		op.undo(null, null);
		assertArrayEquals(new String[]{"name"}, _dataset.getFieldNames());
		assertArrayEquals(new String[]{"a", "b", "c"}, column());
	}

	/**
	 * Set up fresh in open for every test and released in close.
	 */
	private MockedStatic<Platform> _platform;
	private Shell _shell;
	private DataSet _dataset;
	private DatasetEditorPane _pane;
}
