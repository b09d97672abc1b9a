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
		HTTPTestCase recorded = com.dalvinia.datamodel.MetricsTest.testcase(1200, 3400);
		recorded.setDefaultDurationGoal(new PageDurationGoal(3000));
		HTTPTestCaseReplay replay = new HTTPTestCaseReplay(recorded, com.dalvinia.datamodel.MetricsTest.testcase(1500, 4250), new Date());
		recorded.addReplay(replay);

		TestcaseReport2 report = new TestcaseReport2(replay);
		ReportExportConfig config = new ReportExportConfig(report);
		config._name = "r";
		config._destination = dir.toFile();
		ReportExporter exporter = new ReportExporter(config);
		while (exporter.hasMoreWork())
			exporter.doWork();
		exporter.close();

		String index = Files.readString(dir.resolve("index.html"), StandardCharsets.UTF_8);
		assertTrue(index.contains("<td>Page 1</td>") && index.contains("<td>Page 2</td>"), index);
		assertTrue(index.contains("<td>1.50 sec</td>") && index.contains("<td>4.25 sec</td>"), index);
		String met = TextFactory.getText("TestcaseReport.goal_met");
		assertTrue(index.contains(met));
		assertEquals(index.indexOf(met), index.lastIndexOf(met), "only the first page meets the 3 s goal");
		assertTrue(index.contains("<img src=\"page_durations.png\""), index);
		assertTrue(new File(dir.toFile(), "page_durations.png").length() > 0);
		assertTrue(new File(dir.toFile(), "pages.html").exists());
	}
}
