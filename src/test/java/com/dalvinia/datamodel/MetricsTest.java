/*
 * Tests the load-test metrics: duration statistics, per-period sampling of page results into page
 * and summary metric sets, the figures derived from those sets, Java serialization of a result,
 * and CSV export. The public static testcase and result helpers are also used by GoalsTest.
 * PeriodSampler collects pages with addPage and writes samples on each flush. A flush takes the
 * elapsed time in ms, the period length in ms and the user count.
 */
package com.dalvinia.datamodel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;

import org.junit.jupiter.api.Test;

import com.dalvinia.datamodel.metrics.DurationStatistics;
import com.dalvinia.datamodel.metrics.ISample;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;
import com.dalvinia.datamodel.metrics.SimpleMetricSetTabularModel;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.datamodel.metrics.loadtest.PageStepMetricSetDefinition;
import com.dalvinia.datamodel.metrics.loadtest.PeriodSampler;
import com.dalvinia.datamodel.metrics.loadtest.TestSummaryMetricDefinition;
import com.dalvinia.datamodel.metrics.loadtest.analysis.MetricSetAnalysisFacade;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.HttpTransactionMetrics;
import com.webperfcenter.net.WebPage;
import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.trainer.model.LoadProfile;
import com.webperfcenter.trainer.model.LoadProfileEntry;

public class MetricsTest
{
	/**
	 * Builds a testcase with one page per duration. Page starts begin at 1000, and each page
	 * starts 100 ms after the previous one ends, so durations 500 and 800 give starts 1000 and
	 * 1600. Every page has a 2048-byte response.
	 */
	public static HTTPTestCase testcase(long... page_durations)
	{
		HTTPTestCase tc = new HTTPTestCase("tc");
		long start = 1000;
		for (int i = 0; i < page_durations.length; i++)
		{
			HttpTransaction txn = new HttpTransaction();
			txn.setTitle("Page " + (i + 1));
			HttpTransactionMetrics m = new HttpTransactionMetrics();
			m.setStartTime(start);
			m.setDuration(page_durations[i]);
			m.setResponseSize(2048);
			txn.setMetrics(m);
			tc.add(new WebPage(txn));
			start += page_durations[i] + 100;
		}
		return tc;
	}

	/**
	 * Wraps the testcase in a one-entry load profile and creates a result from it with the
	 * profile's metric collection configuration.
	 */
	public static LoadtestResult result(HTTPTestCase tc)
	{
		LoadProfile profile = new LoadProfile("profile");
		profile.add(new LoadProfileEntry(tc));
		return new LoadtestResult(profile, null, profile.getMetricCollectionConfig());
	}

	@Test
	void statisticsOfKnownValues()
	{
		// The values sorted are 100, 200, 300, 400 and 1000, whose sum 2000 over 5 gives an
		// average of 400. The squared deviations 90000, 40000, 10000, 0 and 360000 sum to 500000,
		// and over 5 that gives a variance of 100000.
		DurationStatistics s = new DurationStatistics(400, 100, 300, 200, 1000);
		assertEquals(100L, s.getMin());
		assertEquals(1000L, s.getMax());
		assertEquals(400.0, s.getAverage());
		// The 50th percentile is the middle value 300; the 90th falls on the largest value, 1000.
		assertEquals(300L, s.getPercentile(50));
		assertEquals(1000L, s.getPercentile(90));
		assertEquals(Math.sqrt(100000), s.getStandardDeviation(), 1e-9);
		// With no values, the average is null rather than zero.
		assertNull(new DurationStatistics().getAverage());
	}

	@Test
	void periodSamplesAggregatePagesIntoPageAndSummarySets() throws Exception
	{
		LoadtestResult result = result(testcase(500, 800));
		TestSummaryMetricDefinition summary = result.getDefinition().getTestSummaryDefinition();
		PageStepMetricSetDefinition page = summary.getProfileEntryDefinitions().get(0).getPageStepMetricDefinitions().get(0);
		PeriodSampler sampler = new PeriodSampler(result);
		// Three pages in the first period, the 300 ms one failed, giving an average of 200 and a
		// 90th percentile of 300.
		sampler.addPage(page, 100, false);
		sampler.addPage(page, 300, true);
		sampler.addPage(page, 200, false);
		// The first period ends at elapsed 10000 with 5 users. The second ends at 20000 with 10
		// users and one 900 ms page.
		sampler.flush(10000, 10000, 5);
		sampler.addPage(page, 900, false);
		sampler.flush(20000, 10000, 10);

		ISample first = result.getMetricSetMap().getSet(page.getSetId()).getSamples().get(0);
		assertEquals(3L, first.getMetric(page.findDefinitionIndex(PredefinedMetricDefinition.PAGES_COMPLETED)));
		assertEquals(1L, first.getMetric(page.findDefinitionIndex(PredefinedMetricDefinition.TOTAL_PAGES_FAILED)));
		assertEquals(200.0, first.getMetric(page.findDefinitionIndex(PredefinedMetricDefinition.AVG_PAGE_DUR)));
		assertEquals(300L, first.getMetric(page.findDefinitionIndex(PredefinedMetricDefinition.PAGE_DUR_90PCT)));
		ISample first_summary = result.getMetricSetMap().getSet(summary.getSetId()).getSamples().get(0);
		// 3 pages in a 10000 ms period give 0.3 pages per second.
		assertEquals(0.3, first_summary.getMetric(summary.findDefinitionIndex(PredefinedMetricDefinition.PAGES_PER_SEC)));

		assertEquals(2, result.getNumberSamples());
		assertEquals(10, result.getMaxUsers());
		MetricSetAnalysisFacade facade = new MetricSetAnalysisFacade(summary, result.getMetricSetMap().getSet(summary.getSetId()));
		assertEquals(900.0, facade.getMaximum(summary.findDefinitionIndex(PredefinedMetricDefinition.MAX_PAGE_DUR)));
		// The summary's completed-page count peaks at 4: the 3 pages of the first period plus the
		// 1 of the second.
		assertEquals(4.0, facade.getMaximum(summary.findDefinitionIndex(PredefinedMetricDefinition.PAGES_COMPLETED)));
		// The page set id leads back to the testcase of the profile entry it was defined for.
		assertEquals(tc(result), result.getTestcase(page.getSetId()));

		// A round trip through Java serialization keeps the maximum user count.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		new ObjectOutputStream(bytes).writeObject(result);
		LoadtestResult stored = (LoadtestResult) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
		assertEquals(10, stored.getMaxUsers());
	}

	private static HTTPTestCase tc(LoadtestResult result)
	{
		return (HTTPTestCase) result.getLoadProfile().getEntries().get(0).getITestcase();
	}

	@Test
	void csvExportQuotesAndWritesSamples()
	{
		LoadtestResult result = result(testcase(500));
		TestSummaryMetricDefinition summary = result.getDefinition().getTestSummaryDefinition();
		PeriodSampler sampler = new PeriodSampler(result);
		sampler.addPage(summary.getProfileEntryDefinitions().get(0).getPageStepMetricDefinitions().get(0), 250, false);
		sampler.flush(5000, 5000, 2);
		StringWriter text = new StringWriter();
		new CsvStatsExporter(new SimpleMetricSetTabularModel(summary, result.getMetricSetMap().getSet(summary.getSetId())))
				.export(new PrintWriter(text));
		// Lines end in CRLF: one header line plus one line for the single sample.
		String[] lines = text.toString().split("\r\n");
		assertEquals(2, lines.length);
		assertTrue(lines[0].startsWith("Elapsed Time (s),Users,Hits,Hits/sec,Failed Transactions,Pages,Pages/sec,Failed Pages,"), lines[0]);
		// Elapsed 5000 ms shows as 5 seconds and 2 users as 2. One page in 5 seconds shows as
		// 0.200 pages per second.
		assertTrue(lines[1].startsWith("5,2,0,0,0,1,0.200,0,"), lines[1]);
		// A value containing a comma or a quote is wrapped in quotes, and each quote inside it is
		// doubled.
		assertEquals("\"a,\"\"b\"\"\"", CsvStatsExporter.quote("a,\"b\""));
	}
}
