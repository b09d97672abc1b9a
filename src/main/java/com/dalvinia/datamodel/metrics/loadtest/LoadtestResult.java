/*
 * Gathers everything one test run leaves behind. The constructor copies the profile, builds the
 * set definitions from that copy and creates the sets of the definition tree. During the run,
 * samples, errors and user counts arrive through addSample, addError and noteUsers, and
 * setStopTime ends the run. Lookups by set id go through the definition tree to find the testcase,
 * transaction or engine behind a set.
 */
package com.dalvinia.datamodel.metrics.loadtest;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import com.dalvinia.datamodel.metrics.IMetricSet;
import com.dalvinia.datamodel.metrics.ISample;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.datamodel.metrics.MetricSetMap;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;
import com.dalvinia.datamodel.metrics.loadtest.analysis.usercapacity.UserLevelSelector;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.realbrowsers.model.testcase.ITestcase;
import com.dalvinia.repository.Repository;
import com.dalvinia.util.ResourceMetadata;
import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.trainer.model.LoadProfile;
import com.webperfcenter.trainer.model.PlaybackError;
import com.webperfcenter.util.Error;

/**
 * The stored result of a load test (or of one replay): a copy of the load profile that ran, the
 * metric set definitions, the samples of every set, the errors, and the start and stop times. It
 * is complete once the test has stopped.
 */
public class LoadtestResult implements Serializable
{
	/**
	 * A result for a test of the profile starting now, named after the profile and the start time
	 * (made unique within the repository when one is given).
	 */
	public LoadtestResult(LoadProfile profile, Repository repository, MetricCollectionConfiguration collection)
	{
		_parent_profile = profile;
		// The definition below is built from this copy, so later edits to the repository profile
		// do not change what this result describes.
		_profile = copy(profile);
		_collection = collection;
		// Taken once and used for both the metadata and the name, so they show the same instant.
		_start_time = System.currentTimeMillis();
		_metadata = new ResourceMetadata(_start_time);
		_definition = new LoadtestResultDefinition(_profile);
		// the sets the result defines exist from the start, so views can follow them
		_sets.addSets(_definition.getTestSummaryDefinition());
		String base = profile.getName() + " - " + com.webperfcenter.util.DateUtil.toTimeDateString(_start_time);
		_name = base;
		// Tries the base name first, then appends (2), (3) and so on until the repository has no
		// result of that name; if the base name is taken, the result gets " (2)" added. Without a
		// repository the base name is used as is.
		if (repository != null)
			for (int i = 2; repository.getTestResult(_name) != null; i++)
				_name = base + " (" + i + ")";
	}

	private static LoadProfile copy(LoadProfile profile)
	{
		try
		{
			return profile.clone();
		}
		catch (CloneNotSupportedException e)
		{
			// A failed clone becomes an unchecked exception, since the result cannot exist without
			// its own copy of the profile.
			throw new IllegalStateException(e);
		}
	}

	public String getName()
	{
		return _name;
	}

	public void setName(String name)
	{
		_name = name;
	}

	@Override
	public String toString()
	{
		return _name;
	}

	public UUID getTestId()
	{
		return _test_id;
	}

	public ResourceMetadata getMetadata()
	{
		return _metadata;
	}

	/** The copy of the profile that ran. */
	public LoadProfile getLoadProfile()
	{
		return _profile;
	}

	/** The profile in the repository that the test was started from. */
	public LoadProfile getParentProfile()
	{
		return _parent_profile;
	}

	public MetricCollectionConfiguration getMetricCollectionConfiguration()
	{
		return _collection;
	}

	public LoadtestResultDefinition getDefinition()
	{
		return _definition;
	}

	public MetricSetMap getMetricSetMap()
	{
		return _sets;
	}

	/** Adds a sample to the set with the id. */
	public void addSample(int set_id, ISample sample)
	{
		// Goes through the map, which creates a set for an id it has not seen, so samples for sets
		// added after the start are kept.
		_sets.addSample(set_id, sample);
	}

	/** The number of samples of the test summary. */
	public int getNumberSamples()
	{
		// Counts only the test summary set; a missing set counts as zero.
		IMetricSet summary = _sets.getSet(_definition.getTestSummaryDefinition().getSetId());
		return summary == null ? 0 : summary.getSamples().size();
	}

	/**
	 * The highest user count of the test summary samples and of the users noted running (a test
	 * stopped before its first sample has only the final one, taken after its users stopped).
	 */
	public int getMaxUsers()
	{
		TestSummaryMetricDefinition def = _definition.getTestSummaryDefinition();
		IMetricSet summary = _sets.getSet(def.getSetId());
		// If the summary definition has no user metric, the index is -1; a Sample returns null for
		// it, and then only _peak_users counts.
		int index = def.findDefinitionIndex(PredefinedMetricDefinition.TOTAL_USERS);
		int max = _peak_users;
		if (summary != null)
			for (ISample sample : summary.getSamples())
				if (sample.getMetric(index) instanceof Number)
					max = Math.max(max, ((Number) sample.getMetric(index)).intValue());
		return max;
	}

	/** Notes the users running now, for the peak users. */
	public void noteUsers(int users)
	{
		// Keeps a running maximum, so a lower count never lowers it.
		_peak_users = Math.max(_peak_users, users);
	}

	public List<Error> getErrors()
	{
		// A read-only view; errors are added only through addError.
		return Collections.unmodifiableList(_errors);
	}

	public void addError(Error error)
	{
		_errors.add(error);
	}

	/** True when an error other than a warning happened. */
	public boolean hasSeriousError()
	{
		for (Error error : _errors)
			if (!(error instanceof PlaybackError) || !((PlaybackError) error).isWarningOnly())
				return true;
		return false;
	}

	public long getStartTime()
	{
		return _start_time;
	}

	public void setStartTime(long time)
	{
		_start_time = time;
	}

	/** When the test stopped, or 0 while it runs. */
	public long getStopTime()
	{
		return _stop_time;
	}

	/** Marks the test stopped (complete). */
	public void setStopTime(long time)
	{
		// Any positive time marks the result complete, since isComplete tests for a value above
		// zero.
		_stop_time = time;
	}

	public boolean isComplete()
	{
		return _stop_time > 0;
	}

	/** Milliseconds the test ran, or has run so far. */
	public long getDuration()
	{
		// While the test runs, this measures up to the current clock, so repeated calls return
		// growing values.
		return (isComplete() ? _stop_time : System.currentTimeMillis()) - _start_time;
	}

	/** The testcase of the set (a testcase, page or transaction set), or null. */
	public HTTPTestCase getTestcase(int set_id)
	{
		MetricSetDefinition def = _definition.findDefinition(set_id);
		// Walks up from the set to the nearest testcase set, for example from a transaction set
		// through its page to its testcase; it gives null when no ancestor is one.
		while (def != null && !(def instanceof ProfileEntryMetricSetDefinition))
			def = _definition.findDefinitionParent(def);
		ITestcase testcase = def == null ? null : ((ProfileEntryMetricSetDefinition) def).getTestcase();
		// A testcase that is not an HTTPTestCase also gives null.
		return testcase instanceof HTTPTestCase ? (HTTPTestCase) testcase : null;
	}

	/** The transaction of a transaction set, or null. */
	public HttpTransaction findTransaction(int set_id)
	{
		MetricSetDefinition def = _definition.findDefinition(set_id);
		return def instanceof TransactionMetricSetDefinition ? ((TransactionMetricSetDefinition) def).getTransaction() : null;
	}

	/** The engine set with the id, or null. */
	public EngineMetricSetDefinition findEngine(int set_id)
	{
		// Searches only the engine group's tree, so the ids of other sets give null.
		MetricSetDefinition def = _definition.getEngineDefinition().findDefinition(set_id);
		return def instanceof EngineMetricSetDefinition ? (EngineMetricSetDefinition) def : null;
	}

	/** Sets how the reports analyse this result (kept in the result's copy of the profile). */
	public void setAnalysisSettings(com.dalvinia.datamodel.metrics.loadtest.analysis.LoadtestAnalysisSettings settings)
	{
		// Written into the copy, so the repository profile keeps its own settings.
		_profile.setAnalysisSettings(settings);
	}

	/** The user levels the reports analyse, or null for the automatic choice. */
	public UserLevelSelector getUserLevelSelector()
	{
		return _user_levels;
	}

	public void setUserLevelSelector(UserLevelSelector selector)
	{
		_user_levels = selector;
	}

	private static final long serialVersionUID = 1L;

	private String _name;
	/**
	 * Random for each result, so two results with the same name still have distinct ids.
	 */
	private final UUID _test_id = UUID.randomUUID();
	private final ResourceMetadata _metadata;
	private final LoadProfile _parent_profile;
	private final LoadProfile _profile;
	private final MetricCollectionConfiguration _collection;
	private final LoadtestResultDefinition _definition;
	private final MetricSetMap _sets = new MetricSetMap();
	private final List<Error> _errors = new ArrayList<Error>();
	private long _start_time;
	/**
	 * Zero until setStopTime is called; isComplete and getDuration depend on it.
	 */
	private long _stop_time;
	private UserLevelSelector _user_levels;
	/**
	 * The highest count passed to noteUsers; getMaxUsers combines it with the summary samples.
	 */
	private int _peak_users;
}
