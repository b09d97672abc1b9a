/*
 * Builds the HTML report of a testcase in three sections: a summary, a page table with a chart of
 * page durations, and one transaction table per page. Measurements always come from the measured
 * testcase, while default goals come from the goals testcase. For a recorded testcase both are the
 * same object. For a replay, the measured testcase is the replay's testcase and the goals testcase
 * is its parent. Only a replay report shows the replay start time and errors.
 */
package com.dalvinia.report.testcase2;

import java.io.IOException;
import java.util.List;

import com.dalvinia.chart.SimpleChart;
import com.dalvinia.datamodel.goals.PageDurationGoal;
import com.dalvinia.datamodel.goals.PerformanceGoalFailure;
import com.dalvinia.datamodel.goals.TransactionDurationGoal;
import com.dalvinia.datamodel.metrics.renderers.MetricRenderer;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.HttpTransactionMetrics;
import com.dalvinia.report.builder.CompoundReport;
import com.dalvinia.report.builder.ReportOutput;
import com.dalvinia.report.builder.ReportSection;
import com.webperfcenter.net.WebPage;
import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.trainer.model.HTTPTestCaseReplay;
import com.webperfcenter.util.DateUtil;
import com.webperfcenter.util.Error;
import com.webperfcenter.util.TextFactory;

/**
 * The report of a testcase as recorded, or of one replay of it: a summary, the pages with their
 * durations, sizes and goals (with a chart of the page durations), and the transactions of each
 * page.
 */
public class TestcaseReport2 extends CompoundReport
{
	public TestcaseReport2(HTTPTestCase testcase)
	{
		this(testcase, testcase, null);
	}

	public TestcaseReport2(HTTPTestCaseReplay replay)
	{
		this(replay.getTestcase(), replay.getParent(), replay);
	}

	private TestcaseReport2(HTTPTestCase measured, HTTPTestCase goals, HTTPTestCaseReplay replay)
	{
		super(measured.getName(), "testcase");
		_testcase = measured;
		_goals = goals;
		_replay = replay;
		getRootSection().add(new Section("summary", "TestcaseReport.summary")
		{
			public void write(ReportOutput out)
			{
				writeSummary(out);
			}
		}).add(new Section("pages", "TestcaseReport.pages")
		{
			public void write(ReportOutput out) throws IOException
			{
				writePages(out);
			}
		}).add(new Section("transactions", "TestcaseReport.transactions")
		{
			public void write(ReportOutput out)
			{
				writeTransactions(out);
			}
		});
	}

	/**
	 * Looks up the title from a text key, so the anonymous sections only supply a body.
	 */
	private abstract static class Section extends ReportSection
	{
		Section(String id, String key)
		{
			super(id, TextFactory.getText(key));
		}
	}

	private void writeSummary(ReportOutput out)
	{
		// The total size sums the response sizes of every transaction that has metrics;
		// transactions without metrics add nothing.
		long size = 0;
		for (HttpTransaction txn : _testcase.getTransactions())
			if (txn.getMetrics() != null)
				size += txn.getMetrics().getResponseSize();
		out.html("<table>\n");
		out.row(TextFactory.getText("TestcaseReport.name"), _testcase.getName());
		if (_replay != null)
			out.row(TextFactory.getText("TestcaseReport.replayed"), DateUtil.toDateTimeString(_replay.getStartTime()));
		out.row(TextFactory.getText("TestcaseReport.duration"), MetricRenderer.DURATION.format(_testcase.getDuration()));
		out.row(TextFactory.getText("TestcaseReport.page_count"), _testcase.getNumberPages());
		out.row(TextFactory.getText("TestcaseReport.transaction_count"), _testcase.getNumberTransactions());
		out.row(TextFactory.getText("TestcaseReport.size"), MetricRenderer.BYTES.format(size));
		if (_replay != null && _replay.getResult() != null)
			out.row(TextFactory.getText("TestcaseReport.errors"), _replay.getResult().getErrors().size());
		out.html("</table>\n");
		// The error list follows the table only when the replay has a result with at least one
		// error.
		if (_replay != null && _replay.getResult() != null && !_replay.getResult().getErrors().isEmpty())
		{
			out.html("<ul>\n");
			for (Error error : _replay.getResult().getErrors())
				out.html("<li class=\"fail\">").text(error.getDescription()).html("</li>\n");
			out.html("</ul>\n");
		}
	}

	private void writePages(ReportOutput out) throws IOException
	{
		PageDurationGoal default_goal = _goals.getDefaultDurationGoal();
		List<WebPage> pages = _testcase.getWebPages();
		// Filled in page order: xs holds the 1-based page number and ys the duration in seconds,
		// so 1830 becomes 1.83.
		double[] xs = new double[pages.size()];
		double[] ys = new double[pages.size()];
		out.html("<table>\n").headerRow("#", TextFactory.getText("TestcaseReport.title"), "URL",
				TextFactory.getText("TestcaseReport.duration"), TextFactory.getText("TestcaseReport.size"),
				TextFactory.getText("TestcaseReport.transaction_count"), TextFactory.getText("TestcaseReport.goal"));
		for (int i = 0; i < pages.size(); i++)
		{
			WebPage page = pages.get(i);
			// a page's own goal, else the testcase's default
			PageDurationGoal goal = page.getPerformanceGoal() != null ? page.getPerformanceGoal() : default_goal;
			long size = 0;
			for (HttpTransaction txn : page.getTransactions())
				if (txn.getMetrics() != null)
					size += txn.getMetrics().getResponseSize();
			xs[i] = i + 1;
			ys[i] = page.getDuration() / 1000.0;
			// A no-op goal is still evaluated, but like a missing goal it yields a blank goal
			// cell.
			out.row(i + 1, page.getTitle(), page.getURL(), MetricRenderer.DURATION.format(page.getDuration()),
					MetricRenderer.BYTES.format(size), page.getTransactions().size(), goalText(goal == null ? null : goal.evaluate(page),
							goal != null && !goal.isNoOp()));
		}
		out.html("</table>\n");
		// The chart is written only when there is at least one page, so a testcase with no pages
		// gets the table header alone.
		if (pages.size() > 0)
		{
			SimpleChart chart = new SimpleChart(TextFactory.getText("TestcaseReport.page_durations"),
					TextFactory.getText("TestcaseReport.page_number"), TextFactory.getText("TestcaseReport.seconds"));
			chart.addSeries(_testcase.getName(), xs, ys);
			out.chart(chart, "page_durations", 600, 300);
		}
	}

	private void writeTransactions(ReportOutput out)
	{
		TransactionDurationGoal default_goal = _goals.getDefaultTransactionDurationGoal();
		int number = 1;
		for (WebPage page : _testcase.getWebPages())
		{
			// number++ yields the current number and then advances it, so the first heading reads
			// "1. " followed by the page name.
			out.html("<h3>").text(number++ + ". " + page.getName()).html("</h3>\n<table>\n");
			out.headerRow("URL", TextFactory.getText("TestcaseReport.duration"), TextFactory.getText("TestcaseReport.wait"),
					TextFactory.getText("TestcaseReport.size"), TextFactory.getText("TestcaseReport.goal"));
			for (HttpTransaction txn : page.getTransactions())
			{
				HttpTransactionMetrics m = txn.getMetrics();
				// A transaction's own goal wins over the default from the goals testcase.
				TransactionDurationGoal goal = txn.getDurationGoal() != null ? txn.getDurationGoal() : default_goal;
				// Transactions without a request are labelled by their title. Without metrics, the
				// duration, wait and size cells show "-".
				out.row(txn.getRequest() == null ? txn.getTitle() : txn.getRequest().getHostPathQuery(),
						m == null ? "-" : MetricRenderer.DURATION.format(m.getDuration()),
						m == null ? "-" : MetricRenderer.DURATION.format(m.getTimeToFirstByte()),
						m == null ? "-" : MetricRenderer.BYTES.format(m.getResponseSize()),
						goalText(goal == null ? null : goal.evaluate(txn), goal != null && !goal.isNoOp()));
			}
			out.html("</table>\n");
		}
	}

	/**
	 * Turns a goal evaluation into cell text: empty when the goal is absent or a no-op, the met
	 * text when evaluate returned no failure, otherwise the failure's description.
	 */
	private static String goalText(PerformanceGoalFailure failure, boolean has_goal)
	{
		if (!has_goal)
			return "";
		return failure == null ? TextFactory.getText("TestcaseReport.goal_met") : failure.getDescription();
	}

	private final HTTPTestCase _testcase;
	private final HTTPTestCase _goals;
	private final HTTPTestCaseReplay _replay;
}
