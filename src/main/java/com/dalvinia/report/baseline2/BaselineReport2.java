/*
 * Builds a baseline report from a load profile. The constructor adds one section per HTTP testcase
 * entry, with ids testcase1, testcase2 and so on, and each section writes its table only when it
 * is generated. writeTestcase pairs every recorded page with the page at the same index in the
 * testcase's last replay. It checks the page goal against the replayed page when there is one and
 * against the recorded page otherwise.
 */
package com.dalvinia.report.baseline2;

import com.dalvinia.datamodel.goals.PageDurationGoal;
import com.dalvinia.datamodel.goals.PerformanceGoalFailure;
import com.dalvinia.datamodel.metrics.renderers.MetricRenderer;
import com.dalvinia.report.builder.CompoundReport;
import com.dalvinia.report.builder.ReportOutput;
import com.dalvinia.report.builder.ReportSection;
import com.webperfcenter.net.WebPage;
import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.trainer.model.LoadProfile;
import com.webperfcenter.trainer.model.LoadProfileEntry;
import com.webperfcenter.util.TextFactory;

/**
 * The baseline of a load configuration: for each of its testcases, every page's duration as
 * recorded and in the latest replay (a single user), checked against the page goal.
 */
public class BaselineReport2 extends CompoundReport
{
	public BaselineReport2(LoadProfile profile)
	{
		super(profile.getName(), "baseline2");
		// n grows only when a section is added, so entries that are not HTTP testcases leave no
		// gaps in the ids.
		int n = 1;
		for (LoadProfileEntry entry : profile.getEntries())
			if (entry.getITestcase() instanceof HTTPTestCase)
			{
				final HTTPTestCase testcase = (HTTPTestCase) entry.getITestcase();
				// The testcase is captured as a final local, so the anonymous section can write
				// its table whenever it is generated.
				getRootSection().add(new ReportSection("testcase" + n++, testcase.getName())
				{
					public void write(ReportOutput out)
					{
						writeTestcase(out, testcase);
					}
				});
			}
	}

	private static void writeTestcase(ReportOutput out, HTTPTestCase testcase)
	{
		PageDurationGoal default_goal = testcase.getDefaultDurationGoal();
		// Only the latest replay is used. With zero replays, every replayed cell shows "-" and the
		// goals are checked against the recorded pages.
		HTTPTestCase replay = testcase.getNumberReplays() == 0 ? null : testcase.getReplayTestcase(testcase.getNumberReplays() - 1);
		out.html("<table>\n").headerRow(TextFactory.getText("BaselineReport.page"), TextFactory.getText("BaselineReport.recorded"),
				TextFactory.getText("BaselineReport.replayed"), TextFactory.getText("BaselineReport.goal"));
		for (int p = 0; p < testcase.getNumberPages(); p++)
		{
			WebPage page = testcase.getPage(p);
			// Pages are matched by index. If the replay has fewer pages than the recording, each
			// missing page shows "-" and its goal falls back to the recorded page.
			WebPage replayed = replay != null && p < replay.getNumberPages() ? replay.getPage(p) : null;
			WebPage measured = replayed != null ? replayed : page;
			// a page's own goal, else the testcase's default
			PageDurationGoal goal = page.getPerformanceGoal() != null ? page.getPerformanceGoal() : default_goal;
			PerformanceGoalFailure failure = goal == null ? null : goal.evaluate(measured);
			// The goal cell is empty when there is no goal or the goal is a no-op. Otherwise it
			// holds the met text, or the failure's description.
			out.row((p + 1) + ". " + page.getName(), MetricRenderer.DURATION.format(page.getDuration()),
					replayed == null ? "-" : MetricRenderer.DURATION.format(replayed.getDuration()),
					goal == null || goal.isNoOp() ? "" : failure == null ? TextFactory.getText("BaselineReport.goal_met") : failure.getDescription());
		}
		out.html("</table>\n");
	}
}
