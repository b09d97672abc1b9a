/*
 * Exports TestcaseReport2 reports to HTML in a temporary directory and reads back index.html. The
 * tests check page rows, durations formatted in seconds, the goal-met text, and the chart image
 * with its file. They also check that a page's own goal or a transaction goal is judged before the
 * testcase default. The export helper drives ReportExporter step by step until it has no more
 * work.
 */
package com.dalvinia.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.dalvinia.datamodel.goals.PageDurationGoal;
import com.dalvinia.datamodel.goals.TransactionDurationGoal;
import com.dalvinia.report.builder.ReportExportConfig;
import com.dalvinia.report.builder.ReportExporter;
import com.dalvinia.report.testcase2.TestcaseReport2;
import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.trainer.model.HTTPTestCaseReplay;
import com.webperfcenter.util.TextFactory;

class TestcaseReportTest
{
	@Test
	void replayReportShowsItsPagesTimingsGoalsAndChart(@TempDir Path dir) throws Exception
	{
		// The recorded testcase has two pages of 1200 and 3400 ms. The replay's pages take 1500
		// and 4250 ms, which show as "1.50 sec" and "4.25 sec".
		HTTPTestCase recorded = com.dalvinia.datamodel.MetricsTest.testcase(1200, 3400);
		// Against the 3000 ms default, 1500 ms meets the goal and 4250 ms does not, so the
		// goal-met text appears once.
		recorded.setDefaultDurationGoal(new PageDurationGoal(3000));
		HTTPTestCaseReplay replay = new HTTPTestCaseReplay(recorded, com.dalvinia.datamodel.MetricsTest.testcase(1500, 4250), new Date());
		recorded.addReplay(replay);

		String index = export(new TestcaseReport2(replay), dir);
		assertTrue(index.contains("<td>Page 1</td>") && index.contains("<td>Page 2</td>"), index);
		assertTrue(index.contains("<td>1.50 sec</td>") && index.contains("<td>4.25 sec</td>"), index);
		String met = TextFactory.getText("TestcaseReport.goal_met");
		assertTrue(index.contains(met));
		assertEquals(index.indexOf(met), index.lastIndexOf(met), "only the first page meets the 3 s goal");
		assertTrue(index.contains("<img src=\"page_durations.png\""), index);
		assertTrue(new File(dir.toFile(), "page_durations.png").length() > 0);
		assertTrue(new File(dir.toFile(), "pages.html").exists());
	}

	@Test
	void aPageOrTransactionIsJudgedByItsOwnGoalBeforeTheDefault(@TempDir Path dir) throws Exception
	{
		HTTPTestCase testcase = com.dalvinia.datamodel.MetricsTest.testcase(1200, 3400);
		testcase.setDefaultDurationGoal(new PageDurationGoal(3000));
		// The 3400 ms page gets its own 5000 ms goal and meets it. The 1200 ms page meets the 3000
		// ms default, so the goal-met text appears twice.
		testcase.getPage(1).setPerformanceGoal(new PageDurationGoal(5000));
		// A 1 ms goal on the first page's first transaction. Its evaluation for 1200 ms must
		// appear in the report text.
		testcase.getPage(0).getTransactions().get(0).setDurationGoal(new TransactionDurationGoal(1));

		String index = export(new TestcaseReport2(testcase), dir);
		String met = TextFactory.getText("TestcaseReport.goal_met");
		// Splitting with limit -1 keeps trailing empty parts, so the number of parts minus one is
		// the number of occurrences.
		assertEquals(2, index.split(met, -1).length - 1, "both pages meet their goals (3 s default, 5 s own)");
		assertTrue(index.contains(new TransactionDurationGoal(1).evaluate(1200, "Page 1").getDescription()), index);
	}

	private static String export(TestcaseReport2 report, Path dir) throws Exception
	{
		ReportExportConfig config = new ReportExportConfig(report);
		config._name = "r";
		config._destination = dir.toFile();
		ReportExporter exporter = new ReportExporter(config);
		// Each doWork call does part of the export; close ends it before index.html is read.
		while (exporter.hasMoreWork())
			exporter.doWork();
		exporter.close();
		return Files.readString(dir.resolve("index.html"), StandardCharsets.UTF_8);
	}
}
