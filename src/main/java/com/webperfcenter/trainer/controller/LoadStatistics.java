/*
 * Engine threads call the synchronized counters as pages, transactions and testcases finish, and
 * remote totals arrive through add. The controller thread drains the errors and the engine
 * failures, then fill writes the totals and the per-period rates into the summary array and resets
 * the period counters, so fill must be called once per sample. When a completion comes with a
 * definition, it also goes to the PeriodSampler.
 */
package com.webperfcenter.trainer.controller;

import java.util.ArrayList;
import java.util.List;

import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;
import com.dalvinia.datamodel.metrics.loadtest.PageStepMetricSetDefinition;
import com.dalvinia.datamodel.metrics.loadtest.PeriodSampler;
import com.dalvinia.datamodel.metrics.loadtest.ProfileEntryMetricSetDefinition;
import com.dalvinia.datamodel.metrics.loadtest.TestSummaryMetricDefinition;
import com.dalvinia.datamodel.metrics.loadtest.TransactionMetricSetDefinition;
import com.dalvinia.net.http.HttpTransactionMetrics;
import com.webperfcenter.util.Error;

/**
 * The counts of a running load test, added to by every engine; each sample reads the totals and
 * the rates and durations of the period since the last sample.
 */
class LoadStatistics
{
    /**
     * @param start_time when the test started (wall-clock ms): errors are timed from it
     * @param sampler measures the sets of the pages, transactions and testcases
     */
    LoadStatistics(long start_time, PeriodSampler sampler)
    {
        _start_time = start_time;
        _sampler = sampler;
    }

    /** When the test started (wall-clock ms). */
    long getStartTime()
    {
        return _start_time;
    }

    /** The time of an error happening now, relative to the start of the test. */
    long errorTime()
    {
        return System.currentTimeMillis() - _start_time;
    }

    /** A transaction (of the set) played: its metrics, whether it failed. */
    synchronized void transactionCompleted(TransactionMetricSetDefinition def, HttpTransactionMetrics metrics, boolean failed)
    {
        // The transaction counts toward the totals first; a null def means it belongs to no
        // sampled set, but it is still counted.
        transactionCompleted(metrics.getDuration(), failed);
        if (def != null)
            _sampler.addTransaction(def, metrics, failed);
    }

    synchronized void transactionCompleted(long duration_ms, boolean failed)
    {
        _hits++;
        _period_hits++;
        _period_duration += duration_ms;
        // Min and max are kept per period: fill sets them back to Long.MAX_VALUE and -1 after each
        // sample.
        _min_duration = Math.min(_min_duration, duration_ms);
        _max_duration = Math.max(_max_duration, duration_ms);
        if (failed)
            _failures++;
    }

    /** A page (of the set) completed. */
    synchronized void pageCompleted(PageStepMetricSetDefinition def, long duration_ms, boolean failed)
    {
        pageCompleted(duration_ms, failed);
        if (def != null)
            _sampler.addPage(def, duration_ms, failed);
    }

    synchronized void pageCompleted(long duration_ms, boolean failed)
    {
        _pages++;
        _period_pages++;
        _period_page_duration += duration_ms;
        if (failed)
            _failed_pages++;
    }

    /** A testcase (of the set) completed. */
    synchronized void caseCompleted(ProfileEntryMetricSetDefinition def)
    {
        _cases++;
        if (def != null)
            _sampler.addCompletedCase(def);
    }

    /** Adds what a remote engine ran. */
    synchronized void add(long hits, long failures, long total_ms)
    {
        // Remote totals add to hits, failures and duration but not to min or max, so a period that
        // had only remote hits leaves max at -1 and the min and max slots are not set.
        _hits += hits;
        _period_hits += hits;
        _failures += failures;
        _period_duration += total_ms;
    }

    synchronized void addError(Error error)
    {
        // At most 1000 errors wait between samples; later ones are dropped until takeErrors clears
        // the list.
        if (_errors.size() < 1000)
            _errors.add(error);
    }

    synchronized void engineFailed(String description)
    {
        _engine_failures.add(description);
    }

    synchronized List<Error> takeErrors(int max)
    {
        // max is clamped to 0..size: max 5 with 12 errors waiting returns the first 5, max -3
        // returns none, and all 12 are cleared either way.
        List<Error> result = new ArrayList<Error>(_errors.subList(0, Math.max(0, Math.min(max, _errors.size()))));
        _errors.clear();
        return result;
    }

    synchronized List<String> takeEngineFailures()
    {
        List<String> result = new ArrayList<String>(_engine_failures);
        _engine_failures.clear();
        return result;
    }

    synchronized long getHits()
    {
        return _hits;
    }

    /** Fills the summary values, with the errors recorded in the period, and starts a new period. */
    synchronized void fill(TestSummaryMetricDefinition def, Object[] values, long elapsed_ms, int users, List<Error> errors)
    {
        // The period is at least 1 ms so the rates never divide by zero: elapsed 5000 after a
        // sample at 4000, with 250 period hits, gives 250 hits per second.
        long period = Math.max(1, elapsed_ms - _last_elapsed);
        set(def, values, PredefinedMetricDefinition.ELAPSED_TIME, elapsed_ms);
        set(def, values, PredefinedMetricDefinition.ERROR_LIST, errors);
        set(def, values, PredefinedMetricDefinition.TOTAL_USERS, (long)users);
        set(def, values, PredefinedMetricDefinition.HITS, _hits);
        set(def, values, PredefinedMetricDefinition.HITS_SEC, _period_hits * 1000.0 / period);
        set(def, values, PredefinedMetricDefinition.TXN_FAILED, _failures);
        set(def, values, PredefinedMetricDefinition.PAGES_COMPLETED, _pages);
        set(def, values, PredefinedMetricDefinition.PAGES_PER_SEC, _period_pages * 1000.0 / period);
        set(def, values, PredefinedMetricDefinition.TOTAL_PAGES_FAILED, _failed_pages);
        set(def, values, PredefinedMetricDefinition.CASES_COMPLETED, _cases);
        set(def, values, PredefinedMetricDefinition.CASES_PER_MIN, elapsed_ms <= 0 ? 0.0 : _cases * 60000.0 / elapsed_ms);
        // Averages are whole milliseconds over the period and are set only when the period had
        // pages or hits, otherwise the slot is left as it is. Cases per minute covers the whole
        // test: 30 cases in 120000 ms gives 15.
        if (_period_pages > 0)
            set(def, values, PredefinedMetricDefinition.AVG_PAGE_DUR, _period_page_duration / _period_pages);
        if (_period_hits > 0)
        {
            set(def, values, PredefinedMetricDefinition.AVG_TXN_DUR, _period_duration / _period_hits);
            // max is at least 0 only when transactionCompleted ran during this period.
            if (_max_duration >= 0)
            {
                set(def, values, PredefinedMetricDefinition.MIN_TXN_DUR, _min_duration);
                set(def, values, PredefinedMetricDefinition.MAX_TXN_DUR, _max_duration);
            }
        }
        // Only the period counters start over; the totals carry on across samples.
        _last_elapsed = elapsed_ms;
        _period_hits = 0;
        _period_pages = 0;
        _period_duration = 0;
        _period_page_duration = 0;
        _min_duration = Long.MAX_VALUE;
        _max_duration = -1;
    }

    private static void set(TestSummaryMetricDefinition def, Object[] values, PredefinedMetricDefinition metric, Object value)
    {
        // A metric the definition lacks (index -1), or an index past the array, is skipped without
        // error.
        int index = def.findDefinitionIndex(metric);
        if (index >= 0 && index < values.length)
            values[index] = value;
    }

    private long _hits, _failures, _pages, _failed_pages, _cases;
    private long _period_hits, _period_pages, _period_duration, _period_page_duration, _last_elapsed;
    /**
     * Sentinels that make the first Math.min and Math.max of a period take the first duration.
     */
    private long _min_duration = Long.MAX_VALUE, _max_duration = -1;
    private final long _start_time;
    private final PeriodSampler _sampler;
    private final List<Error> _errors = new ArrayList<Error>();
    private final List<String> _engine_failures = new ArrayList<String>();
}
