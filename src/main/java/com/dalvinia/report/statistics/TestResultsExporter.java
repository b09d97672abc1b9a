/*
 * Flattens a load-test result's metric sets into one long table and hands it to CsvStatsExporter,
 * which reads the table back through the TabularDataProvider methods when export is called. The
 * constructor walks the summary, engine and server definitions and all their subsets recursively,
 * so every row exists before export. Each row of a set's table becomes one output row per metric
 * column.
 */
package com.dalvinia.report.statistics;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import com.dalvinia.datamodel.CsvStatsExporter;
import com.dalvinia.datamodel.TabularDataProvider;
import com.dalvinia.datamodel.metrics.IMetricSet;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.datamodel.metrics.SimpleMetricSetTabularModel;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResultDefinition;

/**
 * Writes every metric of every set of a load-test result (summary, testcases, pages,
 * transactions, engines, servers) to one CSV file, one line per set, sample and metric:
 * set, elapsed time (s), metric, value.
 */
public class TestResultsExporter implements TabularDataProvider
{
	public TestResultsExporter(LoadtestResult result, File file)
	{
		_file = file;
		LoadtestResultDefinition def = result.getDefinition();
		add(result, def.getTestSummaryDefinition());
		add(result, def.getEngineDefinition());
		add(result, def.getServerDefinition());
	}

	private void add(LoadtestResult result, MetricSetDefinition set_def)
	{
		IMetricSet set = result.getMetricSetMap().getSet(set_def.getSetId());
		// Sets with no samples or no number metrics add no rows, but their subsets are still
		// visited.
		if (set != null && set_def.getNumberDefinitions() > 0)
		{
			SimpleMetricSetTabularModel table = new SimpleMetricSetTabularModel(set_def, set);
			String[] names = table.getColumnNames();
			for (int r = 0; r < table.getNumberRows(); r++)
			{
				String[] row = table.getRow(r);
				// Column 0 is the row's elapsed time, so a row of a time and three metrics yields
				// three output rows, each repeating the set name and the time.
				for (int c = 1; c < row.length; c++)
					_rows.add(new String[] { set_def.getName(), row[0], names[c], row[c] });
			}
		}
		for (MetricSetDefinition subset : set_def.getSubsets())
			add(result, subset);
	}

	public void export() throws IOException
	{
		new CsvStatsExporter(this).export(_file);
	}

	public String[] getColumnNames()
	{
		return new String[] { "Set", "Elapsed Time (s)", "Metric", "Value" };
	}

	public int getNumberRows()
	{
		return _rows.size();
	}

	public String[] getRow(int row)
	{
		return _rows.get(row);
	}

	private final File _file;
	private final List<String[]> _rows = new ArrayList<String[]>();
}
