/*
 * Holds which analyses a load-test report runs and how errors are listed. The constructor starts
 * from the field defaults and then overlays the values stored in the preferences file, and save
 * writes the current values back to that file for later instances. Percentages are kept in
 * thousandths, and lists are stored as string arrays converted by ints and strings.
 * Deserialization does not run this constructor, so a settings object read back from a stream
 * keeps its own values instead of the preferences.
 */
package com.dalvinia.datamodel.metrics.loadtest.analysis;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.dalvinia.util.PropertyMap;
import com.webperfcenter.trainer.model.SystemProperties;
import com.webperfcenter.util.Debug;

/**
 * What a load-test report analyses: which duration and failure-rate analyses run, the standard
 * deviation factors and detailed duration percentages (in thousandths: 950 = 95%), and how errors
 * are listed. New settings start from the user's preferences (see {@link #save()}).
 */
public class LoadtestAnalysisSettings implements Serializable
{
	/**
	 * The standard deviation factors offered for selection.
	 */
	public static final int[] AVAILABLE_STDDEV_FACTORS = { 1, 2, 3 };
	/**
	 * The percentages offered for selection, in thousandths: 500 is 50% and 995 is 99.5%.
	 */
	public static final int[] AVAILABLE_DETAILED_PERCENTAGES = { 500, 750, 800, 850, 900, 950, 990, 995 };

	public LoadtestAnalysisSettings()
	{
		// Without a preferences file, every setting keeps its field default.
		File file = new File(SystemProperties.getPreferencesFile(FILE_NAME));
		if (!file.exists())
			return;
		try
		{
			PropertyMap map = new PropertyMap();
			map.load(new FileInputStream(file));
			_max_duration = map.getBoolean("max_duration");
			_avg_duration = map.getBoolean("avg_duration");
			_avg_wait = map.getBoolean("avg_wait");
			_avg_plus_stddev = map.getBoolean("avg_plus_stddev");
			_percentage_duration = map.getBoolean("percentage_duration");
			_summary_failure = map.getBoolean("summary_failure");
			_page_failure = map.getBoolean("page_failure");
			_txn_failure = map.getBoolean("txn_failure");
			_hide_duplicate_errors = map.getBoolean("hide_duplicate_errors");
			_limit_errors = map.getBoolean("limit_errors");
			_error_limit = map.getInt("error_limit");
			_stddev_factors = ints(map.getStringArray("stddev_factors"));
			_percentages = ints(map.getStringArray("percentages"));
		}
		catch (IOException | RuntimeException e)
		{
			// A read or parse error is logged and ignored. Fields read before the error keep their
			// loaded values, and the rest keep their defaults.
			Debug.log.out("LoadtestAnalysisSettings - can't read " + file, e);
		}
	}

	/** Stores these settings as the user's preferences for new settings. */
	public void save() throws IOException
	{
		// Writes every setting, so the file always holds a complete set of keys for the
		// constructor.
		PropertyMap map = new PropertyMap();
		map.setBoolean("max_duration", _max_duration);
		map.setBoolean("avg_duration", _avg_duration);
		map.setBoolean("avg_wait", _avg_wait);
		map.setBoolean("avg_plus_stddev", _avg_plus_stddev);
		map.setBoolean("percentage_duration", _percentage_duration);
		map.setBoolean("summary_failure", _summary_failure);
		map.setBoolean("page_failure", _page_failure);
		map.setBoolean("txn_failure", _txn_failure);
		map.setBoolean("hide_duplicate_errors", _hide_duplicate_errors);
		map.setBoolean("limit_errors", _limit_errors);
		map.setInt("error_limit", _error_limit);
		map.setStringArray("stddev_factors", strings(_stddev_factors));
		map.setStringArray("percentages", strings(_percentages));
		// Overwrites any existing preferences file, encoded as ISO-8859-1.
		Files.write(new File(SystemProperties.getPreferencesFile(FILE_NAME)).toPath(),
				map.saveToString().getBytes(StandardCharsets.ISO_8859_1));
	}

	/**
	 * A null array gives an empty list and empty entries are skipped. A non-numeric entry throws
	 * NumberFormatException, which the constructor catches.
	 */
	private static ArrayList<Integer> ints(String[] values)
	{
		ArrayList<Integer> list = new ArrayList<Integer>();
		if (values != null)
			for (String value : values)
				if (!value.isEmpty())
					list.add(Integer.valueOf(value));
		return list;
	}

	private static String[] strings(List<Integer> values)
	{
		// [900, 950] becomes {"900", "950"}, which ints turns back into the same list.
		return values.stream().map(String::valueOf).toArray(String[]::new);
	}

	public boolean isMaxDurationAnalysisEnabled() { return _max_duration; }
	public void setMaxDurationAnalysisEnabled(boolean enabled) { _max_duration = enabled; }
	public boolean isAvgDurationAnalysisEnabled() { return _avg_duration; }
	public void setAvgDurationAnalysisEnabled(boolean enabled) { _avg_duration = enabled; }
	public boolean isAvgWaitAnalysisEnabled() { return _avg_wait; }
	public void setAvgWaitAnalysisEnabled(boolean enabled) { _avg_wait = enabled; }
	public boolean isAvgPlusStdDevAnalysisEnabled() { return _avg_plus_stddev; }
	public void setAvgPlusStdDevAnalysisEnabled(boolean enabled) { _avg_plus_stddev = enabled; }
	public boolean isPercentageDurationAnalysisEnabled() { return _percentage_duration; }
	public void setPercentageDurationAnalysisEnabled(boolean enabled) { _percentage_duration = enabled; }
	public boolean isSummaryLevelPageFailureAnalysisEnabled() { return _summary_failure; }
	public void setSummaryLevelPageFailureAnalysisEnabled(boolean enabled) { _summary_failure = enabled; }
	public boolean isPageLevelFailureAnalysisEnabled() { return _page_failure; }
	public void setPageLevelFailureAnalysisEnabled(boolean enabled) { _page_failure = enabled; }
	public boolean isTransactionLevelFailureAnalysisEnabled() { return _txn_failure; }
	public void setTransactionLevelFailureAnalysisEnabled(boolean enabled) { _txn_failure = enabled; }
	public boolean isHideDuplicateErrors() { return _hide_duplicate_errors; }
	public void setHideDuplicateErrors(boolean hide) { _hide_duplicate_errors = hide; }
	public boolean isLimitDisplayedErrors() { return _limit_errors; }
	public void setLimitDisplayedErrors(boolean limit) { _limit_errors = limit; }
	public int getLimitErrorDisplay() { return _error_limit; }
	public void setLimitErrorDisplay(int limit) { _error_limit = limit; }
	public List<Integer> getStandardDeviationFactors() { return _stddev_factors; }
	/**
	 * The getter returns the stored list itself, so changes made through it change these settings.
	 */
	public void setStandardDeviationFactors(ArrayList<Integer> factors) { _stddev_factors = factors; }
	/** In thousandths (950 = 95%). */
	public List<Integer> getDetailedDurationPercentages() { return _percentages; }
	public void setDetailedDurationPercentages(ArrayList<Integer> percentages) { _percentages = percentages; }

	private static final long serialVersionUID = 1L;
	private static final String FILE_NAME = "loadtest_analysis.properties";

	private boolean _max_duration;
	private boolean _avg_duration = true;
	private boolean _avg_wait;
	private boolean _avg_plus_stddev;
	private boolean _percentage_duration = true;
	private boolean _summary_failure = true;
	private boolean _page_failure = true;
	private boolean _txn_failure;
	private boolean _hide_duplicate_errors = true;
	private boolean _limit_errors = true;
	/**
	 * The error limit used when none is loaded: 100.
	 */
	private int _error_limit = 100;
	/**
	 * By default one factor of 1 is analysed.
	 */
	private ArrayList<Integer> _stddev_factors = new ArrayList<Integer>(Arrays.asList(1));
	/**
	 * By default 900 and 950, that is 90% and 95%.
	 */
	private ArrayList<Integer> _percentages = new ArrayList<Integer>(Arrays.asList(900, 950));
}
