/*
 * Writes the table to a CSV file through CsvStatsExporter.
 */
package com.dalvinia.datamodel.metrics;

import java.io.File;
import java.io.IOException;

import com.dalvinia.datamodel.CsvStatsExporter;

/** Writes the table of a metric set to a CSV file. */
public class MetricSetExporter
{
	public MetricSetExporter(MetricSetTabularModel table)
	{
		_table = table;
	}

	public void export(File file) throws IOException
	{
		// Each call makes a new exporter, so the file shows the set's samples as they stand at
		// that moment.
		new CsvStatsExporter(_table).export(file);
	}

	private final MetricSetTabularModel _table;
}
