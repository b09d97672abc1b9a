/*
 * Exercises a named table of string values held per field and per row. Edits must keep every field
 * the same length, shuffles must move whole rows, copies and copied value arrays must be
 * independent, names and lifespans must map both ways, and a separated text file must import with
 * its header row as the field names.
 */
package com.webperfcenter.param;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class DataSetTest
{
	private static DataSet users()
	{
		// Values are given one array per field, so row 0 is ann and a1, and getValue takes the
		// field index before the row.
		return new DataSet("users", new String[] { "name", "password" },
			new String[][] { { "ann", "bob", "cy" }, { "a1", "b2", "c3" } });
	}

	@Test
	void editsKeepRowsAndFieldsInStep()
	{
		DataSet ds = users();
		// setValue takes the row before the field, the reverse of getValue: row 1 of field 0
		// becomes bill.
		ds.setValue(1, 0, "bill");
		assertEquals("bill", ds.getValue(0, 1));
		ds.addField("email");
		assertEquals(2, ds.getFieldIndex("email"));
		// A field added later is filled with empty strings for the existing rows.
		assertEquals("", ds.getValue(2, 2));
		// Inserting two rows at index 1 takes three rows to five; removing rows 2 and 1, given out
		// of order, takes away exactly the two inserted rows.
		ds.addRows(1, 2);
		assertEquals(5, ds.getNumberRows());
		ds.removeRows(new int[] { 2, 1 });
		assertEquals(Arrays.asList("ann", "bill", "cy"), Arrays.asList(ds.getValue(0, 0), ds.getValue(0, 1), ds.getValue(0, 2)));
		// Four values for the email field grow the table to four rows, and the other fields are
		// padded with empty strings.
		ds.setValues(2, Arrays.asList("x", "y", "z", "w"));
		assertEquals(4, ds.getNumberRows());
		assertEquals("", ds.getValue(0, 3));
		ds.removeField(0);
		assertArrayEquals(new String[] { "password", "email" }, ds.getFieldNames());
	}

	@Test
	void shuffleMovesWholeRowsAndCopiesAreIndependent()
	{
		DataSet ds = users();
		DataSet copy = DataSet.copy(ds, "users (2)");
		ds.shuffleRows();
		// Each name starts with the same letter as its password, so matching first letters show
		// that whole rows moved together.
		for (int row = 0; row < 3; row++)
			assertEquals(ds.getValue(0, row).charAt(0), ds.getValue(1, row).charAt(0));
		ds.setValue(0, 0, "zed");
		assertEquals("ann", copy.getValue(0, 0));
		assertEquals("users (2)", copy.getName());

		// Changing the returned bytes leaves the copy's own values unchanged.
		byte[][][] before = copy.getCopyOfValues();
		before[0][0][0] = 'X';
		assertEquals("ann", copy.getValue(0, 0));
		// importData replaces this set's values with those of ds, so the copy now reads zed.
		copy.importData(ds);
		assertEquals("zed", copy.getValue(0, 0));
	}

	@Test
	void fieldNamesAndLifespansMapBothWays()
	{
		DataSet ds = users();
		String next = ds.getNextFieldName();
		ds.addField(next);
		assertNotEquals(next, ds.getNextFieldName());
		for (int i = 0; i < DataSet.getLifespanNames().length; i++)
			assertEquals(i, DataSet.getLifespanIndexForID(DataSet.getLifespanIDForIndex(i)));
	}

	@Test
	void importReadsSeparatedFileWithHeaderRow() throws Exception
	{
		File file = File.createTempFile("dataset", ".csv");
		file.deleteOnExit();
		// The header row gives the field names with the space after the separator dropped, the
		// quotes and the trailing space around ann are removed, and the escaped \t becomes a real
		// tab.
		Files.write(file.toPath(), "user; pass\n\"ann\" ;a\\t1\nbob;b2\n".getBytes(StandardCharsets.UTF_8));
		DatasetImportConfiguration config = new DatasetImportConfiguration();
		config._filename = file.getPath();
		config._name = "imported";
		config._separators = new char[] { ';' };
		config._parse_escaped_chars = true;
		DataSet ds = config.readDataSet();
		assertArrayEquals(new String[] { "user", "pass" }, ds.getFieldNames());
		assertEquals("ann", ds.getValue(0, 0));
		assertEquals("a\t1", ds.getValue(1, 0));
		assertEquals(2, ds.getNumberRows());
		assertSame(config, ds.getImportConfig());
	}
}
