/*
 * Holds a dataset as a list of field names plus one list of byte values per field. The row count
 * is taken from the first column, or from a separate counter while there are no fields. Edits
 * (fields, rows, fills, shuffles) go through synchronized methods that keep every column the same
 * length, and reads hand out arrays built from the lists. Generators are kept by field index, so
 * operations that move or replace fields drop them. The lifespan constants are ids, mapped to
 * display order and to text keys through two static tables.
 */
package com.webperfcenter.param;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.dalvinia.repository.Repository;
import com.dalvinia.util.NameManager;
import com.dalvinia.util.ResourceMetadata;
import com.dalvinia.util.generators.DataGenerator;
import com.webperfcenter.util.TextFactory;

/**
 * A named table of values that virtual users draw from: fields (columns) and rows, each value
 * kept as bytes. The lifespan says how long a user keeps a row (see LIFESPAN_*); a reusable
 * dataset starts again at the top when it runs out, a sharable one may hand a row to several
 * users at once.
 */
public class DataSet implements Serializable
{
	public static final int LIFESPAN_VIRTUAL_USER = 0;
	public static final int LIFESPAN_TESTCASE = 1;
	public static final int LIFESPAN_WEB_PAGE = 2;
	public static final int LIFESPAN_SINGLE_USE = 3;
	/** The lifespan ids in the order they are shown. */
	private static final int[] LIFESPANS = { LIFESPAN_SINGLE_USE, LIFESPAN_WEB_PAGE, LIFESPAN_TESTCASE, LIFESPAN_VIRTUAL_USER };
	/**
	 * Indexed by lifespan id, not by display index: LIFESPAN_VIRTUAL_USER (0) maps to the first
	 * key.
	 */
	private static final String[] LIFESPAN_KEYS = { "Lifespan.virtual_user", "Lifespan.testcase", "Lifespan.web_page", "Lifespan.single_use" };

	/** values[field][row]. */
	public DataSet(String name, String[] fields, byte[][][] values)
	{
		_name = name;
		setContent(fields, values);
	}

	/** values[field][row]. */
	public DataSet(String name, String[] fields, String[][] values)
	{
		_name = name;
		setContent(fields, values);
	}

	/** A full copy under another name. */
	public static DataSet copy(DataSet source, String name)
	{
		// getCopyOfValues clones each value, so edits of the copy never reach the source; the
		// generator objects and the import configuration are shared by reference, and the fill
		// snapshot is not taken over.
		DataSet copy = new DataSet(name, source.getFieldNames(), source.getCopyOfValues());
		copy._lifespan = source._lifespan;
		copy._reusable = source._reusable;
		copy._sharable = source._sharable;
		copy._import_config = source._import_config;
		copy._generators.putAll(source._generators);
		return copy;
	}

	public String getName()
	{
		return _name;
	}

	public void setName(String name)
	{
		_name = name;
	}

	@Override
	public String toString()
	{
		return _name;
	}

	public ResourceMetadata getMetadata()
	{
		return _metadata;
	}

	// ---- fields

	public synchronized String[] getFieldNames()
	{
		return _fields.toArray(new String[_fields.size()]);
	}

	public synchronized String getField(int index)
	{
		return _fields.get(index);
	}

	/** The field's index, or -1. */
	public synchronized int getFieldIndex(String name)
	{
		return _fields.indexOf(name);
	}

	public synchronized int getNumberFields()
	{
		return _fields.size();
	}

	/** Adds an empty field (column) at the end. */
	public synchronized void addField(String name)
	{
		_fields.add(name);
		List<byte[]> column = new ArrayList<byte[]>();
		// getNumberRows still reads _values, which gains the new column only afterwards, so with
		// no fields the column is sized from _empty_rows.
		for (int row = 0; row < getNumberRows(); row++)
			column.add(new byte[0]);
		_values.add(column);
	}

	public synchronized void renameField(int index, String name)
	{
		_fields.set(index, name);
	}

	public synchronized void removeField(int index)
	{
		int rows = getNumberRows();
		_fields.remove(index);
		_values.remove(index);
		// Generators are keyed by field index and every later field moves down one, so all of them
		// are dropped rather than left pointing at the wrong field.
		_generators.clear();
		// When the last field goes, the row count would vanish with the columns, so it is kept in
		// _empty_rows; removing the only field of a 5-row dataset leaves 5 rows, and a field added
		// later gets 5 empty values.
		_empty_rows = _fields.isEmpty() ? rows : 0;
	}

	/** "Field n", with n the lowest number not in use. */
	public synchronized String getNextFieldName()
	{
		String base = TextFactory.getText("Field");
		// Counting starts at the number of fields plus one and goes up until a name is free; with
		// fields "Field 1" and "Field 3" it tries 3, finds it taken and returns "Field 4".
		for (int n = _fields.size() + 1;; n++)
			if (!_fields.contains(base + " " + n))
				return base + " " + n;
	}

	// ---- rows and values

	public synchronized int getNumberRows()
	{
		// The first column's length is the row count because every method keeps the columns the
		// same length.
		return _values.isEmpty() ? _empty_rows : _values.get(0).size();
	}

	public synchronized byte[] getByteValue(int field, int row)
	{
		return _values.get(field).get(row);
	}

	public String getValue(int field, int row)
	{
		return new String(getByteValue(field, row), StandardCharsets.UTF_8);
	}

	/** Note the order: row first (unlike getValue). */
	public synchronized void setValue(int row, int field, byte[] value)
	{
		_values.get(field).set(row, value);
	}

	public void setValue(int row, int field, String value)
	{
		setValue(row, field, value.getBytes(StandardCharsets.UTF_8));
	}

	/** Inserts count empty rows at the index. */
	public synchronized void addRows(int index, int count)
	{
		for (List<byte[]> column : _values)
			for (int i = 0; i < count; i++)
				column.add(index, new byte[0]);
		// With no columns there is nothing to insert into, so only the counter grows.
		if (_values.isEmpty())
			_empty_rows += count;
	}

	/** Removes the rows at these indices. */
	public synchronized void removeRows(int[] rows)
	{
		// Cloned so that the caller's array keeps its order.
		int[] sorted = rows.clone();
		Arrays.sort(sorted);
		// Removing from the highest index down keeps the lower indices valid: for rows {1, 3}, row
		// 3 goes first and then row 1, whereas removing 1 first would shift the old row 3 to index
		// 2.
		for (List<byte[]> column : _values)
			for (int i = sorted.length - 1; i >= 0; i--)
				column.remove(sorted[i]);
	}

	/**
	 * Fills a field from the top; rows are added when there are more values than rows. The values
	 * before are kept for getValuesBeforeFill.
	 */
	public synchronized void setValues(int field, List<String> values)
	{
		// The snapshot is a full copy taken before any padding, so it still has the earlier row
		// count and values.
		_values_before_fill = getCopyOfValues();
		// With 2 rows and 4 values, 2 empty rows are appended and then all 4 are written; with 5
		// rows and 4 values, row 5 keeps its old value.
		if (getNumberRows() < values.size())
			addRows(getNumberRows(), values.size() - getNumberRows());
		for (int row = 0; row < values.size(); row++)
			setValue(row, field, values.get(row));
	}

	/** The values (values[field][row]) as they were before the last fill of a field, or null. */
	public synchronized byte[][][] getValuesBeforeFill()
	{
		return _values_before_fill;
	}

	/** Replaces all values (values[field][row]); the fields stay. */
	public synchronized void setValues(byte[][][] values)
	{
		_values.clear();
		for (byte[][] column : values)
			_values.add(new ArrayList<byte[]>(Arrays.asList(column)));
	}

	/** The values as they are (values[field][row]), not to be changed. */
	public synchronized byte[][][] peekValues()
	{
		// The outer arrays are new, but the byte arrays are the dataset's own, which is why
		// callers must not change them.
		byte[][][] values = new byte[_values.size()][][];
		for (int field = 0; field < values.length; field++)
			values[field] = _values.get(field).toArray(new byte[0][]);
		return values;
	}

	/** A copy of the values that the caller may change. */
	public synchronized byte[][][] getCopyOfValues()
	{
		byte[][][] values = peekValues();
		for (byte[][] column : values)
			for (int row = 0; row < column.length; row++)
				column[row] = column[row].clone();
		return values;
	}

	/** Puts the rows in random order, keeping each row's values together. */
	public synchronized void shuffleRows()
	{
		List<Integer> order = new ArrayList<Integer>();
		for (int row = 0; row < getNumberRows(); row++)
			order.add(row);
		// One permutation is applied to every column, so the values of a row stay together.
		Collections.shuffle(order);
		for (int field = 0; field < _values.size(); field++)
		{
			List<byte[]> column = _values.get(field);
			List<byte[]> shuffled = new ArrayList<byte[]>();
			for (int row : order)
				shuffled.add(column.get(row));
			_values.set(field, shuffled);
		}
	}

	/** Replaces the fields and values (values[field][row]). */
	public synchronized void setContent(String[] fields, byte[][][] values)
	{
		_fields.clear();
		_fields.addAll(Arrays.asList(fields));
		setValues(values);
		// Reset because the row count now comes from the new columns; with no fields the dataset
		// has no rows.
		_empty_rows = 0;
	}

	public synchronized void setContent(String[] fields, String[][] values)
	{
		byte[][][] bytes = new byte[values.length][][];
		for (int field = 0; field < values.length; field++)
		{
			bytes[field] = new byte[values[field].length][];
			for (int row = 0; row < values[field].length; row++)
				bytes[field][row] = values[field][row].getBytes(StandardCharsets.UTF_8);
		}
		setContent(fields, bytes);
	}

	/** Takes the other dataset's fields and values. */
	public void importData(DataSet other)
	{
		String[] fields = other.getFieldNames();
		byte[][][] values = other.getCopyOfValues();
		setContent(fields, values);
		// The field indexes now belong to the other dataset's fields, so the old generators no
		// longer fit.
		_generators.clear();
	}

	// ---- lifespan

	public int getLifespan()
	{
		return _lifespan;
	}

	public void setLifespan(int lifespan)
	{
		_lifespan = lifespan;
	}

	public boolean isReusable()
	{
		return _reusable;
	}

	public void setReusable(boolean reusable)
	{
		_reusable = reusable;
	}

	public boolean isSharable()
	{
		return _sharable;
	}

	public void setSharable(boolean sharable)
	{
		_sharable = sharable;
	}

	public static String[] getLifespanNames()
	{
		String[] names = new String[LIFESPANS.length];
		for (int i = 0; i < names.length; i++)
			names[i] = getLifespanDescriptorForIndex(i);
		return names;
	}

	public static String getLifespanDescriptorForIndex(int index)
	{
		// The index picks an id in display order, and the id picks the key: index 0 is
		// LIFESPAN_SINGLE_USE (3), which gives "Lifespan.single_use".
		return TextFactory.getText(LIFESPAN_KEYS[LIFESPANS[index]]);
	}

	public static int getLifespanIDForIndex(int index)
	{
		return LIFESPANS[index];
	}

	public static int getLifespanIndexForID(int id)
	{
		for (int i = 0; i < LIFESPANS.length; i++)
			if (LIFESPANS[i] == id)
				return i;
		// An id not in LIFESPANS gives -1.
		return -1;
	}

	// ---- how the values were made

	/** The generator last used to fill the field, or null. */
	public DataGenerator getDataGenerator(int field)
	{
		return _generators.get(field);
	}

	public void setDataGenerator(int field, DataGenerator generator)
	{
		_generators.put(field, generator);
	}

	/** How the dataset was imported from a file, or null. */
	public DatasetImportConfiguration getImportConfig()
	{
		return _import_config;
	}

	public void setImportConfig(DatasetImportConfiguration config)
	{
		_import_config = config;
	}

	/** A name no dataset of the repository has. */
	public static String getNextDataSetName(Repository repository)
	{
		Set<String> names = new HashSet<String>();
		for (DataSet ds : repository.getDatasetList())
			names.add(ds.getName());
		return NameManager.synthesizeName(TextFactory.getText("Dataset"), names);
	}

	private static final long serialVersionUID = 1L;

	private String _name;
	private final List<String> _fields = new ArrayList<String>();
	/** One list of row values per field. */
	private final List<List<byte[]>> _values = new ArrayList<List<byte[]>>();
	/** Rows kept while there are no fields. */
	private int _empty_rows;
	private int _lifespan = LIFESPAN_VIRTUAL_USER;
	private boolean _reusable = true;
	private boolean _sharable;
	private DatasetImportConfiguration _import_config;
	/**
	 * Transient, so a deserialized dataset starts with no snapshot.
	 */
	private transient byte[][][] _values_before_fill;
	private final Map<Integer, DataGenerator> _generators = new HashMap<Integer, DataGenerator>();
	/**
	 * Built from the time this object is constructed, so a dataset made by copy gets its own.
	 */
	private final ResourceMetadata _metadata = new ResourceMetadata(System.currentTimeMillis());
}
