/*
 * Declares one shared instance per collected metric, plus the ordered arrays that define each kind
 * of set. The full lists, which start with ELAPSED_TIME, fix the order of values in every sample
 * of such a set. The DEFAULT_, PRE34_ and REPORT_ lists choose which of those metrics are shown,
 * without the elapsed time, and each holds only metrics of its matching full list. Since
 * definitions compare by name, a metric taken from any list can be found in a set built from these
 * constants, as MetricSetTabularModel does with ELAPSED_TIME.
 */
package com.dalvinia.datamodel.metrics;

import com.dalvinia.datamodel.metrics.renderers.MetricRenderer;

/**
 * The metrics a load test collects, and the standard lists of them shown for each kind of set.
 * Durations are in milliseconds, percentages 0-100.
 */
public class PredefinedMetricDefinition extends MetricDefinition
{
	/**
	 * Every full list starts with this, so value index 0 in samples of such sets is the elapsed
	 * time; tables skip it because they write their own seconds column.
	 */
	public static final PredefinedMetricDefinition ELAPSED_TIME = number("Elapsed Time", "Time since the start of the test", MetricRenderer.DURATION);
	/**
	 * Each name here must differ from every other, since equality and findDefinitionIndex go by
	 * name alone; two constants sharing a name would be confused in any set holding both.
	 */
	public static final PredefinedMetricDefinition TOTAL_USERS = number("Users", "Virtual users running", MetricRenderer.COUNT);
	public static final PredefinedMetricDefinition HITS = number("Hits", "HTTP transactions completed", MetricRenderer.COUNT);
	public static final PredefinedMetricDefinition HITS_SEC = number("Hits/sec", "HTTP transactions completed per second", MetricRenderer.DECIMAL);
	public static final PredefinedMetricDefinition TXN_FAILED = number("Failed Transactions", "HTTP transactions that failed", MetricRenderer.COUNT);
	public static final PredefinedMetricDefinition PAGES_COMPLETED = number("Pages", "Pages completed", MetricRenderer.COUNT);
	public static final PredefinedMetricDefinition PAGES_PER_SEC = number("Pages/sec", "Pages completed per second", MetricRenderer.DECIMAL);
	public static final PredefinedMetricDefinition TOTAL_PAGES_FAILED = number("Failed Pages", "Pages that failed", MetricRenderer.COUNT);
	public static final PredefinedMetricDefinition CASES_COMPLETED = number("Cases", "Testcases completed", MetricRenderer.COUNT);
	public static final PredefinedMetricDefinition CASES_PER_MIN = number("Cases/min", "Testcases completed per minute", MetricRenderer.DECIMAL);
	public static final PredefinedMetricDefinition MIN_PAGE_DUR = number("Min Page Duration", "Shortest page duration", MetricRenderer.DURATION);
	public static final PredefinedMetricDefinition AVG_PAGE_DUR = number("Avg Page Duration", "Average page duration", MetricRenderer.DURATION);
	public static final PredefinedMetricDefinition MAX_PAGE_DUR = number("Max Page Duration", "Longest page duration", MetricRenderer.DURATION);
	public static final PredefinedMetricDefinition PAGE_DUR_90PCT = number("90% Page Duration", "Page duration that 90% of pages met", MetricRenderer.DURATION);
	public static final PredefinedMetricDefinition MIN_TXN_DUR = number("Min Duration", "Shortest transaction duration", MetricRenderer.DURATION);
	public static final PredefinedMetricDefinition AVG_TXN_DUR = number("Avg Duration", "Average transaction duration", MetricRenderer.DURATION);
	public static final PredefinedMetricDefinition MAX_TXN_DUR = number("Max Duration", "Longest transaction duration", MetricRenderer.DURATION);
	public static final PredefinedMetricDefinition TXN_DUR_90PCT = number("90% Duration", "Transaction duration that 90% of transactions met", MetricRenderer.DURATION);
	public static final PredefinedMetricDefinition AVG_WAIT = number("Avg Wait", "Average time to the first byte of the response", MetricRenderer.DURATION);
	public static final PredefinedMetricDefinition AVG_SIZE = number("Avg Size", "Average response size", MetricRenderer.BYTES);
	public static final PredefinedMetricDefinition BANDWIDTH_OUT = number("Bandwidth", "Bytes received per second by the users", MetricRenderer.BYTES_PER_SEC);
	/**
	 * Declared non-numeric with a text renderer; a table writes any value that is not a Number
	 * through the renderer.
	 */
	public static final PredefinedMetricDefinition ERROR_LIST = new PredefinedMetricDefinition("Errors", "Errors in the sample period", false, MetricRenderer.TEXT);
	public static final PredefinedMetricDefinition ENGINE_STATUS = new PredefinedMetricDefinition("Status", "State of the load engine", false, MetricRenderer.TEXT);
	public static final PredefinedMetricDefinition ENGINE_USERS = number("Engine Users", "Virtual users running on the engine", MetricRenderer.COUNT);
	public static final PredefinedMetricDefinition ENGINE_TOTAL_CAP = number("Capacity", "Estimated user capacity of the engine", MetricRenderer.COUNT);
	public static final PredefinedMetricDefinition CPU_PCT = number("CPU %", "Processor use", MetricRenderer.PERCENT);
	public static final PredefinedMetricDefinition MEMORY_PCT = number("Memory %", "Physical memory in use", MetricRenderer.PERCENT);
	public static final PredefinedMetricDefinition VM_MEMORY_PCT = number("VM Memory %", "Java heap in use", MetricRenderer.PERCENT);
	public static final PredefinedMetricDefinition DISK_PCT_IOTIME = number("Disk %", "Time the disk was busy", MetricRenderer.PERCENT);
	/**
	 * The metric constants end here, before the arrays: static fields initialize from top to
	 * bottom, so an array naming a constant declared below it would hold null.
	 */
	public static final PredefinedMetricDefinition NETWORK_BYTES_TX_PERSEC = number("Net Sent/sec", "Bytes sent over the network per second", MetricRenderer.BYTES_PER_SEC);

	/** The metrics of a test summary set, in order. */
	public static final PredefinedMetricDefinition[] SUMMARY_METRICS = { ELAPSED_TIME, TOTAL_USERS, HITS, HITS_SEC, TXN_FAILED,
			PAGES_COMPLETED, PAGES_PER_SEC, TOTAL_PAGES_FAILED, CASES_COMPLETED, CASES_PER_MIN, MIN_PAGE_DUR, AVG_PAGE_DUR,
			MAX_PAGE_DUR, PAGE_DUR_90PCT, BANDWIDTH_OUT, ERROR_LIST };
	/** The metrics of a testcase (profile entry) set. */
	public static final PredefinedMetricDefinition[] PROFILE_ENTRY_METRICS = { ELAPSED_TIME, TOTAL_USERS, HITS, TXN_FAILED,
			PAGES_COMPLETED, TOTAL_PAGES_FAILED, CASES_COMPLETED, CASES_PER_MIN, MIN_PAGE_DUR, AVG_PAGE_DUR, MAX_PAGE_DUR,
			PAGE_DUR_90PCT };
	/** The metrics of a page set. */
	public static final PredefinedMetricDefinition[] PAGE_METRICS = { ELAPSED_TIME, TOTAL_USERS, PAGES_COMPLETED, TOTAL_PAGES_FAILED,
			MIN_PAGE_DUR, AVG_PAGE_DUR, MAX_PAGE_DUR, PAGE_DUR_90PCT };
	/** The metrics of a transaction set. */
	public static final PredefinedMetricDefinition[] TXN_METRICS = { ELAPSED_TIME, TOTAL_USERS, HITS, TXN_FAILED, MIN_TXN_DUR,
			AVG_TXN_DUR, MAX_TXN_DUR, TXN_DUR_90PCT, AVG_WAIT, AVG_SIZE };
	/**
	 * Every engine set uses this list through EngineMetricSetDefinition, so changing it changes
	 * the value order of all engine samples built from it.
	 */
	public static final PredefinedMetricDefinition[] BASE_ENGINE_METRICS = { ELAPSED_TIME, ENGINE_STATUS, ENGINE_USERS,
			ENGINE_TOTAL_CAP, CPU_PCT, MEMORY_PCT, VM_MEMORY_PCT, DISK_PCT_IOTIME };
	/**
	 * Shares the CPU, memory and disk definitions with the engine list, so those columns carry the
	 * same names in both kinds of set.
	 */
	public static final PredefinedMetricDefinition[] SERVER_METRICS = { ELAPSED_TIME, CPU_PCT, MEMORY_PCT, DISK_PCT_IOTIME,
			NETWORK_BYTES_TX_PERSEC };

	/** Shown for a summary set. */
	public static final PredefinedMetricDefinition[] DEFAULT_SUMMARY_METRICS = { TOTAL_USERS, HITS, HITS_SEC, PAGES_COMPLETED,
			PAGES_PER_SEC, TOTAL_PAGES_FAILED, CASES_PER_MIN, MIN_PAGE_DUR, AVG_PAGE_DUR, MAX_PAGE_DUR, BANDWIDTH_OUT };
	/** Shown for a summary set stored before the page-duration metrics existed. */
	public static final PredefinedMetricDefinition[] PRE34_SUMMARY_METRICS = { TOTAL_USERS, HITS, HITS_SEC, PAGES_COMPLETED,
			PAGES_PER_SEC, TOTAL_PAGES_FAILED, BANDWIDTH_OUT };
	/**
	 * Default columns of a testcase set; each one is also in PROFILE_ENTRY_METRICS, so the table
	 * model finds its index.
	 */
	public static final PredefinedMetricDefinition[] DEFAULT_PROFILE_ENTRY_METRICS = { TOTAL_USERS, HITS, PAGES_COMPLETED,
			TOTAL_PAGES_FAILED, CASES_PER_MIN, MIN_PAGE_DUR, AVG_PAGE_DUR, MAX_PAGE_DUR };
	/**
	 * Default transaction columns, all of them in TXN_METRICS; unlike the report list below, this
	 * one includes AVG_WAIT and leaves out the 90% duration.
	 */
	public static final PredefinedMetricDefinition[] DEFAULT_TXN_METRICS = { HITS, TXN_FAILED, MIN_TXN_DUR, AVG_TXN_DUR,
			MAX_TXN_DUR, AVG_WAIT, AVG_SIZE };
	/** The transaction metrics in reports. */
	public static final PredefinedMetricDefinition[] REPORT_TXN_METRICS = { HITS, TXN_FAILED, MIN_TXN_DUR, AVG_TXN_DUR,
			MAX_TXN_DUR, TXN_DUR_90PCT, AVG_SIZE };

	/**
	 * Public, unlike number(), and it takes the numeric flag, so it can also make text definitions
	 * such as ERROR_LIST.
	 */
	public PredefinedMetricDefinition(String name, String description, boolean numeric, MetricRenderer renderer)
	{
		super(name, description, numeric, renderer);
	}

	/**
	 * Shorthand for numeric definitions, which make up most of the constants.
	 */
	private static PredefinedMetricDefinition number(String name, String description, MetricRenderer renderer)
	{
		return new PredefinedMetricDefinition(name, description, true, renderer);
	}

	private static final long serialVersionUID = 1L;
}
