/*
 * Builds an HTML report comparing several replays of a testcase. A summary table has one row per
 * replay, and a pages section gives each page's duration across replays beside a chart of the same
 * values in seconds. The first replay's parent testcase names the report, and the first replay's
 * pages set the rows. An empty array therefore gives an empty title and no pages section.
 */
package com.dalvinia.report.replays2;

import java.io.IOException;
import java.util.List;

import com.dalvinia.chart.SimpleChart;
import com.dalvinia.datamodel.metrics.renderers.MetricRenderer;
import com.dalvinia.report.builder.CompoundReport;
import com.dalvinia.report.builder.ReportOutput;
import com.dalvinia.report.builder.ReportSection;
import com.webperfcenter.net.WebPage;
import com.webperfcenter.trainer.model.HTTPTestCaseReplay;
import com.webperfcenter.util.DateUtil;
import com.webperfcenter.util.TextFactory;

/** Compares replays of a testcase: their durations and errors, and each page's duration per replay. */
public class ReplaysReport2 extends CompoundReport
{
	public ReplaysReport2(HTTPTestCaseReplay[] replays)
	{
		super(replays.length == 0 ? "" : replays[0].getParent().getName(), "replays2");
		_replays = replays;
		getRootSection().add(new ReportSection("summary", TextFactory.getText("ReplaysReport.summary"))
		{
			public void write(ReportOutput out)
			{
				writeSummary(out);
			}
		}).add(new ReportSection("pages", TextFactory.getText("ReplaysReport.pages"))
		{
			public void write(ReportOutput out) throws IOException
			{
				writePages(out);
			}
		});
	}

	private void writeSummary(ReportOutput out)
	{
		out.html("<table>\n").headerRow(TextFactory.getText("ReplaysReport.replay"), TextFactory.getText("ReplaysReport.started"),
				TextFactory.getText("ReplaysReport.duration"), TextFactory.getText("ReplaysReport.errors"));
		for (HTTPTestCaseReplay replay : _replays)
			out.row(replay.getName(), DateUtil.toDateTimeString(replay.getStartTime()),
					MetricRenderer.DURATION.format(replay.getTestcase().getDuration()),
					replay.getResult() == null ? 0 : replay.getResult().getErrors().size());
		out.html("</table>\n");
	}

	private void writePages(ReportOutput out) throws IOException
	{
		if (_replays.length == 0)
			return;
		// Row count and page names come from the first replay. A replay with fewer pages leaves
		// the missing pages' cells empty and adds no chart point for them. A replay with more
		// pages has its extra pages left out.
		List<WebPage> pages = _replays[0].getTestcase().getWebPages();
		String[] header = new String[_replays.length + 1];
		header[0] = TextFactory.getText("ReplaysReport.page");
		for (int r = 0; r < _replays.length; r++)
			header[r + 1] = _replays[r].getName();
		out.html("<table>\n").headerRow(header);
		SimpleChart chart = new SimpleChart(TextFactory.getText("ReplaysReport.pages"), TextFactory.getText("ReplaysReport.page"),
				TextFactory.getText("ReplaysReport.seconds"));
		for (int p = 0; p < pages.size(); p++)
		{
			Object[] cells = new Object[_replays.length + 1];
			// Rows are numbered from 1, so the third page reads "3. " followed by its name,
			// matching its chart x value p + 1.
			cells[0] = (p + 1) + ". " + pages.get(p).getName();
			for (int r = 0; r < _replays.length; r++)
			{
				List<WebPage> replayed = _replays[r].getTestcase().getWebPages();
				if (p < replayed.size())
				{
					cells[r + 1] = MetricRenderer.DURATION.format(replayed.get(p).getDuration());
					// Plotted in seconds, so a duration of 2500 is divided by 1000 to give 2.5.
					chart.addPoint(_replays[r].getName(), p + 1, replayed.get(p).getDuration() / 1000.0);
				}
			}
			out.row(cells);
		}
		out.html("</table>\n");
		out.chart(chart, "replay_pages", 600, 300);
	}

	private final HTTPTestCaseReplay[] _replays;
}
