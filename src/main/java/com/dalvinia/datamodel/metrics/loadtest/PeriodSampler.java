/*
 * Gathers the measurements of one sample period for each metric set and turns them into one sample
 * per set when the period ends. addPage, addTransaction and addCompletedCase record into per-set
 * Measures and roll counts up through the definition tree to the testcase and the summary. flush
 * then builds a value array for each set, turns the summary's counts into running totals, hands
 * the sample to addSample and starts the next period empty. Every public method is synchronized,
 * so recording and flushing never interleave.
 */
package com.dalvinia.datamodel.metrics.loadtest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.dalvinia.datamodel.metrics.DurationStatistics;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;
import com.dalvinia.datamodel.metrics.Sample;
import com.dalvinia.net.http.HttpTransactionMetrics;

/**
 * Computes the samples of one sample period from the measurements taken in it: each completed
 * page and transaction is recorded with its set; {@link #flush} turns them into one sample per
 * set (counts, rates, min/avg/max/90% durations, sizes), rolled up to the testcases and the test
 * summary (whose counts are running totals), and adds them to the result.
 */
public class PeriodSampler
{
	public PeriodSampler(LoadtestResult result)
	{
		_result = result;
	}

	public synchronized void addPage(PageStepMetricSetDefinition page, long duration_ms, boolean failed)
	{
		// The duration is recorded three times: for the page, for its testcase (the page's parent)
		// and for the summary.
		measures(page).add(duration_ms, 0, 0, failed);
		MetricSetDefinition entry = _result.getDefinition().findDefinitionParent(page);
		if (entry != null)
			measures(entry).add(duration_ms, 0, 0, failed);
		measures(_result.getDefinition().getTestSummaryDefinition()).add(duration_ms, 0, 0, failed);
	}

	public synchronized void addTransaction(TransactionMetricSetDefinition txn, HttpTransactionMetrics metrics, boolean failed)
	{
		// Only the transaction set gets the duration, the time to first byte (stored as the wait)
		// and the size. The testcase and the summary get just a hit, and the bytes go to the
		// summary alone.
		measures(txn).add(metrics.getDuration(), metrics.getTimeToFirstByte(), metrics.getResponseSize(), failed);
		MetricSetDefinition page = _result.getDefinition().findDefinitionParent(txn);
		// The testcase is the transaction's grandparent: transaction, then page, then testcase.
		MetricSetDefinition entry = page == null ? null : _result.getDefinition().findDefinitionParent(page);
		if (entry != null)
		{
			measures(entry)._hits++;
			if (failed)
				measures(entry)._failed_hits++;
		}
		Measures summary = measures(_result.getDefinition().getTestSummaryDefinition());
		summary._hits++;
		summary._bytes += metrics.getResponseSize();
		if (failed)
			summary._failed_hits++;
	}

	/** A testcase (of the set) completed in this period. */
	public synchronized void addCompletedCase(ProfileEntryMetricSetDefinition entry)
	{
		measures(entry)._cases++;
		measures(_result.getDefinition().getTestSummaryDefinition())._cases++;
	}

	/** Adds the samples of the period ending at elapsed_ms, lasting period_ms, with the given users. */
	public synchronized void flush(long elapsed_ms, long period_ms, int users)
	{
		// Makes sure the summary has an entry, so it gets a sample and its running totals carry on
		// even in a period with no measurements.
		measures(_result.getDefinition().getTestSummaryDefinition());
		// A period of 0 is counted as 1 ms, which avoids dividing by zero. With 5000 ms, seconds
		// is 5.0, and 20 hits give 4.0 hits per second.
		double seconds = Math.max(1, period_ms) / 1000.0;
		for (Map.Entry<MetricSetDefinition, Measures> e : _measures.entrySet())
		{
			MetricSetDefinition def = e.getKey();
			Measures m = e.getValue();
			DurationStatistics durations = new DurationStatistics(m.array(m._durations));
			Object[] values = new Object[def.getNumberDefinitions()];
			boolean txn = def instanceof TransactionMetricSetDefinition;
			// A transaction counts one hit per measured duration; every other set uses the hits
			// rolled up by addTransaction.
			long hits = txn ? m._durations.size() : m._hits;
			put(values, def, PredefinedMetricDefinition.ELAPSED_TIME, elapsed_ms);
			put(values, def, PredefinedMetricDefinition.TOTAL_USERS, users);
			put(values, def, PredefinedMetricDefinition.HITS, hits);
			put(values, def, PredefinedMetricDefinition.HITS_SEC, hits / seconds);
			put(values, def, PredefinedMetricDefinition.TXN_FAILED, txn ? m._failed : m._failed_hits);
			put(values, def, PredefinedMetricDefinition.PAGES_COMPLETED, (long) m._durations.size());
			put(values, def, PredefinedMetricDefinition.PAGES_PER_SEC, m._durations.size() / seconds);
			put(values, def, PredefinedMetricDefinition.TOTAL_PAGES_FAILED, m._failed);
			put(values, def, PredefinedMetricDefinition.CASES_COMPLETED, m._cases);
			// 3 completed cases in a 5-second period give 3 * 60 / 5 = 36 per minute.
			put(values, def, PredefinedMetricDefinition.CASES_PER_MIN, m._cases * 60 / seconds);
			put(values, def, PredefinedMetricDefinition.BANDWIDTH_OUT, m._bytes / seconds);
			put(values, def, txn ? PredefinedMetricDefinition.MIN_TXN_DUR : PredefinedMetricDefinition.MIN_PAGE_DUR, durations.getMin());
			put(values, def, txn ? PredefinedMetricDefinition.AVG_TXN_DUR : PredefinedMetricDefinition.AVG_PAGE_DUR, durations.getAverage());
			put(values, def, txn ? PredefinedMetricDefinition.MAX_TXN_DUR : PredefinedMetricDefinition.MAX_PAGE_DUR, durations.getMax());
			put(values, def, txn ? PredefinedMetricDefinition.TXN_DUR_90PCT : PredefinedMetricDefinition.PAGE_DUR_90PCT, durations.getPercentile(90));
			put(values, def, PredefinedMetricDefinition.AVG_WAIT, new DurationStatistics(m.array(m._waits)).getAverage());
			// Null when nothing completed. Otherwise the long division truncates, so 1000 bytes
			// over 3 durations gives 333.
			put(values, def, PredefinedMetricDefinition.AVG_SIZE, m._durations.isEmpty() ? null : m._bytes / m._durations.size());
			// the test summary's counts are running totals, as the reports and views read them
			if (def instanceof TestSummaryMetricDefinition)
				for (PredefinedMetricDefinition metric : TOTALS)
				{
					int index = def.findDefinitionIndex(metric);
					if (index >= 0)
						values[index] = _totals.merge(metric, (Long) values[index], Long::sum);
				}
			addSample(def, elapsed_ms, values);
		}
		// Only the per-period measures are dropped; _totals keeps growing for the life of this
		// sampler.
		_measures.clear();
	}

	/** Adds the sample of a set to the result (a running test publishes it to its views instead). */
	protected void addSample(MetricSetDefinition def, long elapsed_ms, Object[] values)
	{
		// Protected so a subclass can send the sample somewhere else instead of storing it in the
		// result.
		_result.addSample(def.getSetId(), new Sample(elapsed_ms, values));
	}

	private static void put(Object[] values, MetricSetDefinition def, PredefinedMetricDefinition metric, Object value)
	{
		// A metric that is not in the set's metric list has index -1 and is skipped, so every set
		// takes only the metrics it defines.
		int index = def.findDefinitionIndex(metric);
		if (index >= 0)
			values[index] = value;
	}

	private Measures measures(MetricSetDefinition def)
	{
		// Creates the set's Measures the first time the set is touched in a period; clearing in
		// flush starts them over.
		return _measures.computeIfAbsent(def, d -> new Measures());
	}

	/** What was measured in the period for one set. */
	private static class Measures
	{
		void add(long duration, long wait, long bytes, boolean failed)
		{
			// For pages the wait and byte count are always 0; only transactions pass real values.
			_durations.add(duration);
			_waits.add(wait);
			_bytes += bytes;
			if (failed)
				_failed++;
		}

		long[] array(List<Long> list)
		{
			return list.stream().mapToLong(Long::longValue).toArray();
		}

		final List<Long> _durations = new ArrayList<Long>();
		final List<Long> _waits = new ArrayList<Long>();
		long _bytes;
		long _failed;
		long _hits;
		long _failed_hits;
		long _cases;
	}

	/**
	 * Counts that the summary reports as totals since the sampler was created rather than per
	 * period.
	 */
	private static final PredefinedMetricDefinition[] TOTALS = { PredefinedMetricDefinition.HITS, PredefinedMetricDefinition.TXN_FAILED,
			PredefinedMetricDefinition.PAGES_COMPLETED, PredefinedMetricDefinition.TOTAL_PAGES_FAILED, PredefinedMetricDefinition.CASES_COMPLETED };

	private final LoadtestResult _result;
	private final Map<PredefinedMetricDefinition, Long> _totals = new HashMap<PredefinedMetricDefinition, Long>();
	private final Map<MetricSetDefinition, Measures> _measures = new HashMap<MetricSetDefinition, Measures>();
}
