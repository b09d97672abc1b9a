/*
 * Builds the HTML report of one load-test result as five sections, each a ReportSection whose
 * write delegates to one of the writer methods here. The constructor caches the result's
 * test-summary definition and its load profile's analysis settings. Every writer fetches metric
 * sets from the result's metric set map by set id and skips or shortens its output when a set is
 * absent. Page-duration goals come from the page first and the testcase's default second. The
 * capacity section combines these goals with a per-level analysis of the test's user levels.
 */
package com.dalvinia.report.loadtest2;

import java.io.IOException;
import java.util.List;

import com.dalvinia.chart.WpiChartFactory;
import com.dalvinia.datamodel.goals.FailureRateGoal;
import com.dalvinia.datamodel.goals.PageDurationGoal;
import com.dalvinia.datamodel.goals.PerformanceGoalFailure;
import com.dalvinia.datamodel.metrics.IMetricSet;
import com.dalvinia.datamodel.metrics.ISample;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.datamodel.metrics.loadtest.PageMetricSetDefinition;
import com.dalvinia.datamodel.metrics.loadtest.PageStepMetricSetDefinition;
import com.dalvinia.datamodel.metrics.loadtest.ProfileEntryMetricSetDefinition;
import com.dalvinia.datamodel.metrics.loadtest.TestSummaryMetricDefinition;
import com.dalvinia.datamodel.metrics.loadtest.analysis.LoadtestAnalysisSettings;
import com.dalvinia.datamodel.metrics.loadtest.analysis.MetricSetAnalysisFacade;
import com.dalvinia.datamodel.metrics.loadtest.analysis.usercapacity.UserCapacityAnalysis;
import com.dalvinia.datamodel.metrics.loadtest.analysis.usercapacity.UserLevel;
import com.dalvinia.datamodel.metrics.loadtest.analysis.usercapacity.UserLevelRenderer;
import com.dalvinia.datamodel.metrics.loadtest.analysis.usercapacity.UserLevelSelector;
import com.dalvinia.datamodel.metrics.renderers.MetricRenderer;
import com.dalvinia.report.builder.CompoundReport;
import com.dalvinia.report.builder.ReportOutput;
import com.dalvinia.report.builder.ReportSection;
import com.dalvinia.realbrowsers.model.testcase.ITestcase;
import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.util.DateUtil;
import com.webperfcenter.util.Error;
import com.webperfcenter.util.NumberUtil;
import com.webperfcenter.util.TextFactory;

/**
 * The report of a load test: summary, charts of the test over time, the pages of each testcase
 * against their goals, the user capacity and the errors.
 */
public class LoadtestReport2 extends CompoundReport
{
	public LoadtestReport2(LoadtestResult result)
	{
		super(result.getName(), "loadtest2");
		_result = result;
		_summary = result.getDefinition().getTestSummaryDefinition();
		_settings = result.getLoadProfile().getAnalysisSettings();
		// Sections are appended to the root in this order, and each title is the text found under
		// "LoadtestReport." plus the section id.
		add("summary", this::writeSummary);
		add("charts", this::writeCharts);
		add("pages", this::writePages);
		add("capacity", this::writeCapacity);
		add("errors", this::writeErrors);
	}

	/**
	 * Same shape as ReportSection.write, so method references to the writers below can serve as
	 * section bodies, IOException included.
	 */
	private interface Writer
	{
		void write(ReportOutput out) throws IOException;
	}

	private void add(String id, Writer writer)
	{
		getRootSection().add(new ReportSection(id, TextFactory.getText("LoadtestReport." + id))
		{
			public void write(ReportOutput out) throws IOException
			{
				writer.write(out);
			}
		});
	}

	/**
	 * Returns null when the result holds no set for this definition's set id, and callers treat
	 * that as having no data.
	 */
	private MetricSetAnalysisFacade analysis(MetricSetDefinition def)
	{
		IMetricSet set = _result.getMetricSetMap().getSet(def.getSetId());
		return set == null ? null : new MetricSetAnalysisFacade(def, set);
	}

	private void writeSummary(ReportOutput out)
	{
		out.html("<table>\n");
		out.row(TextFactory.getText("LoadtestReport.test"), _result.getName());
		out.row(TextFactory.getText("LoadtestReport.started"), DateUtil.toTimeDateString(_result.getStartTime()));
		out.row(TextFactory.getText("LoadtestReport.duration"), DateUtil.toDurationString(_result.getDuration(), 2));
		out.row(TextFactory.getText("LoadtestReport.max_users"), _result.getMaxUsers());
		// When the summary set is missing, the metric rows are left out, but the error count row
		// is still written.
		MetricSetAnalysisFacade a = analysis(_summary);
		if (a != null)
		{
			// the test summary's counts are running totals, so the test's count is the largest
			out.row(PredefinedMetricDefinition.HITS.getName(), count(a, PredefinedMetricDefinition.HITS));
			out.row(PredefinedMetricDefinition.PAGES_COMPLETED.getName(), count(a, PredefinedMetricDefinition.PAGES_COMPLETED));
			out.row(PredefinedMetricDefinition.TOTAL_PAGES_FAILED.getName(), count(a, PredefinedMetricDefinition.TOTAL_PAGES_FAILED));
			// Rendered by the facade rather than through count, so the maximum keeps its duration
			// format instead of being cut to a whole number.
			out.row(PredefinedMetricDefinition.MAX_PAGE_DUR.getName(), a.renderMetricMaximum(index(_summary, PredefinedMetricDefinition.MAX_PAGE_DUR)));
		}
		out.row(TextFactory.getText("LoadtestReport.errors"), _result.getErrors().size());
		out.html("</table>\n");
	}

	/**
	 * Gives the largest sample value of a summary metric as a whole number. For example, a maximum
	 * of 1523.7 becomes 1523, and a metric with no maximum gives 0.
	 */
	private long count(MetricSetAnalysisFacade a, PredefinedMetricDefinition metric)
	{
		Double max = a.getMaximum(index(_summary, metric));
		return max == null ? 0 : max.longValue();
	}

	/**
	 * Position of the metric within the definition; writeCharts treats a negative position as the
	 * set not recording that metric.
	 */
	private static int index(MetricSetDefinition def, PredefinedMetricDefinition metric)
	{
		return def.findDefinitionIndex(metric);
	}

	private void writeCharts(ReportOutput out) throws IOException
	{
		IMetricSet set = _result.getMetricSetMap().getSet(_summary.getSetId());
		if (set == null)
			return;
		// Only metrics from CHARTED that the summary definition records are charted, each as a 600
		// by 250 PNG named after the metric.
		for (PredefinedMetricDefinition metric : CHARTED)
			if (index(_summary, metric) >= 0)
				out.chart(WpiChartFactory.createChart(set, _summary, index(_summary, metric), true, false, false), metric.getName(), 600, 250);
	}

	private void writePages(ReportOutput out)
	{
		for (ProfileEntryMetricSetDefinition entry : _summary.getProfileEntryDefinitions())
		{
			// Resolved once per testcase and used for every page of it that has no goal of its
			// own.
			PageDurationGoal default_goal = goalOf(entry.getTestcase());
			out.html("<h3>").text(entry.getName()).html("</h3>\n<table>\n");
			out.headerRow(TextFactory.getText("LoadtestReport.page"), PredefinedMetricDefinition.PAGES_COMPLETED.getName(),
					PredefinedMetricDefinition.TOTAL_PAGES_FAILED.getName(), TextFactory.getText("LoadtestReport.failure_rate"),
					PredefinedMetricDefinition.MIN_PAGE_DUR.getName(), PredefinedMetricDefinition.AVG_PAGE_DUR.getName(),
					PredefinedMetricDefinition.MAX_PAGE_DUR.getName(), TextFactory.getText("LoadtestReport.goal"));
			for (PageStepMetricSetDefinition page : entry.getPageStepMetricDefinitions())
			{
				MetricSetAnalysisFacade a = analysis(page);
				// A page without a metric set still gets a row, holding just its name.
				if (a == null)
				{
					out.row(page.getName());
					continue;
				}
				// Pages completed and failed are totals over all samples of the page's set; the
				// cast drops any fraction.
				long done = (long) a.getTotal(index(page, PredefinedMetricDefinition.PAGES_COMPLETED));
				long failed = (long) a.getTotal(index(page, PredefinedMetricDefinition.TOTAL_PAGES_FAILED));
				Double max = a.getMaximum(index(page, PredefinedMetricDefinition.MAX_PAGE_DUR));
				PageDurationGoal goal = goalOf(page, default_goal);
				// The goal is judged against the page's largest duration, rounded, so a maximum of
				// 2499.6 is checked as 2500. With no goal or no maximum there is nothing to
				// evaluate.
				PerformanceGoalFailure failure = goal == null || max == null ? null : goal.evaluate(Math.round(max), page.getName());
				// Failure rate is failed over completed: 3 failed of 200 done gives 0.015,
				// formatted as a percent. With none completed, the cell shows "-" instead of
				// dividing by zero. The goal cell is empty without a goal, and otherwise shows the
				// met text or the failure's description.
				out.row(page.getName(), done, failed, done == 0 ? "-" : NumberUtil.formatFractionAsPercent((double) failed / done),
						MetricRenderer.DURATION.render(a.getMinimum(index(page, PredefinedMetricDefinition.MIN_PAGE_DUR)), PLAIN),
						MetricRenderer.DURATION.render(a.getAverage(index(page, PredefinedMetricDefinition.AVG_PAGE_DUR)), PLAIN),
						MetricRenderer.DURATION.render(max, PLAIN), goal == null ? "" : failure == null
								? TextFactory.getText("LoadtestReport.goal_met") : failure.getDescription());
			}
			out.html("</table>\n");
		}
	}

	/**
	 * Only HTTP testcases carry a default duration goal. A no-op goal counts as none, so callers
	 * only see goals that can fail.
	 */
	private static PageDurationGoal goalOf(ITestcase testcase)
	{
		PageDurationGoal goal = testcase instanceof HTTPTestCase ? ((HTTPTestCase) testcase).getDefaultDurationGoal() : null;
		return goal == null || goal.isNoOp() ? null : goal;
	}

	/** The page's own goal (null for "no goal"), else the testcase's default. */
	private static PageDurationGoal goalOf(PageStepMetricSetDefinition page, PageDurationGoal default_goal)
	{
		// Only PageMetricSetDefinition pages can have their own goal, so other page steps always
		// take the default.
		PageDurationGoal own = page instanceof PageMetricSetDefinition ? ((PageMetricSetDefinition) page).getPage().getPerformanceGoal() : null;
		if (own == null)
			return default_goal;
		return own.isNoOp() ? null : own;
	}

	private void writeCapacity(ReportOutput out)
	{
		// A result without its own selector gets the default user levels built from its load
		// profile.
		UserLevelSelector selector = _result.getUserLevelSelector();
		if (selector == null)
			selector = UserLevelSelector.createDefault(_result.getLoadProfile(), _result);
		List<UserLevel> levels = selector.getLevels(_result);
		// The capacity analysis gets a single duration goal: the first testcase default found in
		// profile-entry order, or none when no entry has one.
		PageDurationGoal goal = null;
		for (ProfileEntryMetricSetDefinition entry : _summary.getProfileEntryDefinitions())
			if (goal == null)
				goal = goalOf(entry.getTestcase());
		FailureRateGoal failure_goal = _result.getLoadProfile().getFailureRateGoal();
		UserCapacityAnalysis analysis = new UserCapacityAnalysis(_result, _summary, levels, goal, failure_goal);
		// With a null default, goalOf yields only a page's own goal that is not a no-op. Such
		// pages are judged afterwards, level by level, and may mark levels failed that the
		// analysis left passing.
		for (ProfileEntryMetricSetDefinition entry : _summary.getProfileEntryDefinitions())
			for (PageStepMetricSetDefinition page : entry.getPageStepMetricDefinitions())
				if (goalOf(page, null) != null)
					checkPageGoal(analysis, page, goalOf(page, null));
		out.html("<table>\n").headerRow(TextFactory.getText("LoadtestReport.users"), TextFactory.getText("LoadtestReport.samples"),
				PredefinedMetricDefinition.PAGES_COMPLETED.getName(), PredefinedMetricDefinition.TOTAL_PAGES_FAILED.getName(),
				PredefinedMetricDefinition.AVG_PAGE_DUR.getName(), TextFactory.getText("LoadtestReport.goal"));
		for (UserCapacityAnalysis.LevelResult lr : analysis.getLevelResults())
			out.row(UserLevelRenderer.INSTANCE.format(lr._level), lr._samples, lr._pages, lr._failures,
					MetricRenderer.DURATION.format(lr._avg_page_duration),
					lr._failure == null ? TextFactory.getText("LoadtestReport.goal_met") : lr._failure.getDescription());
		out.html("</table>\n<p>");
		// getCapacity may return null, and then the no-capacity text is shown instead of a level.
		UserLevel capacity = analysis.getCapacity();
		out.text(capacity == null ? TextFactory.getText("LoadtestReport.no_capacity")
				: TextFactory.getText("LoadtestReport.capacity_reached", UserLevelRenderer.INSTANCE.format(capacity)));
		out.html("</p>\n");
	}

	/** A page with its own goal fails each level where its average duration (weighted by pages) exceeds it. */
	private void checkPageGoal(UserCapacityAnalysis analysis, PageStepMetricSetDefinition page, PageDurationGoal goal)
	{
		// A page without a metric set leaves every level as it was.
		IMetricSet set = _result.getMetricSetMap().getSet(page.getSetId());
		if (set == null)
			return;
		for (UserCapacityAnalysis.LevelResult lr : analysis.getLevelResults())
		{
			// Sums restart for each level. Only samples whose user count the level matches, and
			// whose user, page and average values are all numbers, contribute.
			double duration_sum = 0;
			long pages = 0;
			// a page set's counts are those of each sample's period
			for (ISample sample : set.getSamples())
			{
				Object users = sample.getMetric(index(page, PredefinedMetricDefinition.TOTAL_USERS));
				Object n = sample.getMetric(index(page, PredefinedMetricDefinition.PAGES_COMPLETED));
				Object avg = sample.getMetric(index(page, PredefinedMetricDefinition.AVG_PAGE_DUR));
				if (users instanceof Number && lr._level.matches((Number) users) && n instanceof Number && avg instanceof Number)
				{
					pages += ((Number) n).longValue();
					// Weighting each sample's average by its page count gives the true mean. For
					// example, 10 pages at 800 ms and 30 pages at 1200 ms give (8000 + 36000) / 40
					// = 1100 ms.
					duration_sum += ((Number) n).longValue() * ((Number) avg).doubleValue();
				}
			}
			// A level that already failed keeps its first failure, and a level with no pages of
			// this page is not judged.
			if (lr._failure == null && pages > 0)
				lr._failure = goal.evaluate(Math.round(duration_sum / pages), page.getName());
		}
	}

	private void writeErrors(ReportOutput out)
	{
		List<Error> errors = _result.getErrors();
		// The number of rows that may be written: the configured limit when limiting is on, but
		// never more than the number of errors.
		int shown = _settings.isLimitDisplayedErrors() ? Math.min(errors.size(), _settings.getLimitErrorDisplay()) : errors.size();
		java.util.Set<String> seen = new java.util.HashSet<String>();
		out.html("<table>\n").headerRow(TextFactory.getText("LoadtestReport.time"), TextFactory.getText("LoadtestReport.error"));
		// The loop stops after the last error or once the allowed rows are written. With duplicate
		// hiding on, an error whose description was seen before is skipped and does not use up the
		// allowance.
		for (int i = 0; i < errors.size() && shown > 0; i++)
		{
			Error error = errors.get(i);
			if (_settings.isHideDuplicateErrors() && !seen.add(error.getDescription()))
				continue;
			out.row(DateUtil.toDurationString(error.getTime(), 2), error.getDescription());
			shown--;
		}
		out.html("</table>\n");
	}

	private static final com.dalvinia.datamodel.metrics.renderers.PlainContext PLAIN = com.dalvinia.datamodel.metrics.renderers.PlainContext.INSTANCE;
	/**
	 * The metrics writeCharts draws, in this order.
	 */
	private static final PredefinedMetricDefinition[] CHARTED = { PredefinedMetricDefinition.TOTAL_USERS,
			PredefinedMetricDefinition.PAGES_PER_SEC, PredefinedMetricDefinition.AVG_PAGE_DUR, PredefinedMetricDefinition.TOTAL_PAGES_FAILED };

	private final LoadtestResult _result;
	private final TestSummaryMetricDefinition _summary;
	private final LoadtestAnalysisSettings _settings;
}
