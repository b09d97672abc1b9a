/*
 * Adapts a dataset to the tabular export interface: the column names are the field names, and each
 * row's cells are the dataset's values decoded as UTF-8 text.
 */
package com.webperfcenter.param;

/**
 * A dataset as a table to export: a header row of field names, then one row per dataset row.
 */
public class DatasetExportProvider implements com.dalvinia.datamodel.TabularDataProvider
{
	public DatasetExportProvider(DataSet dataset)
	{
		_dataset = dataset;
	}

	public String[] getColumnNames()
	{
		return _dataset.getFieldNames();
	}

	public int getNumberRows()
	{
		return _dataset.getNumberRows();
	}

	public String[] getRow(int row)
	{
		// Each call builds a fresh array with one cell per field; a row index past the end fails
		// in the dataset's list lookup.
		String[] values = new String[_dataset.getNumberFields()];
		for (int field = 0; field < values.length; field++)
			values[field] = _dataset.getValue(field, row);
		return values;
	}

	private final DataSet _dataset;
}
