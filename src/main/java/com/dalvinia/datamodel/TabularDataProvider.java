/*
 * Lets an exporter read any table row by row, with every value as a string.
 */
package com.dalvinia.datamodel;

/** A table to export: column names, then rows of text values. */
public interface TabularDataProvider
{
	String[] getColumnNames();

	int getNumberRows();

	String[] getRow(int row);
}
