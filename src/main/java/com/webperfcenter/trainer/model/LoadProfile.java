/*
 * Holds a load test's settings as mutable fields with defaults, most read and replaced through
 * plain getters and setters. User counts come from the stepped test plan when it yields steps,
 * else from the VU profile, and the estimated duration from the duration configuration decides
 * which steps count. LPValidation reads the entries, user estimates and duration here to decide
 * whether a profile can run. Several settings are created lazily or fall back to a default when
 * unset, and clone and deepClone differ in what they share with the original.
 */
package com.webperfcenter.trainer.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import com.dalvinia.datamodel.goals.FailureRateGoal;
import com.dalvinia.net.http.proxy.DefaultProxyStrategyConfiguration;
import com.dalvinia.net.http.proxy.ProxySelectionStrategy;
import com.dalvinia.net.http.proxy.ProxyStrategyConfiguration;
import com.dalvinia.realbrowsers.model.browsers.BrowserSpecification;
import com.dalvinia.datamodel.metrics.loadtest.MetricCollectionConfiguration;
import com.dalvinia.datamodel.metrics.loadtest.analysis.LoadtestAnalysisSettings;
import com.dalvinia.datamodel.metrics.loadtest.analysis.usercapacity.UserLevelSelector;
import com.dalvinia.privilege.PrivilegeManager;
import com.dalvinia.util.Duration;
import com.dalvinia.util.PropertyMap;
import com.dalvinia.util.ResourceMetadata;
import com.webperfcenter.trainer.model.engines.EngineAssignmentConfiguration;
import com.webperfcenter.trainer.model.testplan.ISteppedTestPlanFactory;
import com.webperfcenter.trainer.model.testplan.TestPlanSimulator;
import com.webperfcenter.trainer.model.testplan.IHumanReadableTestPlanStep;
import com.webperfcenter.trainer.model.testplan.factories.LegacyTestPlan;
import com.webperfcenter.trainer.model.testplan.factories.RampTestPlan;
import com.webperfcenter.util.TextFactory;

/**
 * A load test configuration: the testcases (entries) that virtual users run, how many users run
 * over time (VU profile and test plan), how long the test lasts, which engines take part and how
 * many errors are recorded.
 */
public class LoadProfile implements Serializable, Cloneable
{
	/** Virtual users one load engine is expected to carry. */
	public static final int USERS_PER_ENGINE = 500;

	public LoadProfile(String name)
	{
		_name = name;
	}

	public static String getDefaultName()
	{
		return TextFactory.getText("LoadProfile.default_name");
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

	public ResourceMetadata getMetadata()
	{
		return _metadata;
	}

	// ---- entries

	public List<LoadProfileEntry> getEntries()
	{
		// Returns the live list, so changes made through it change the profile.
		return _entries;
	}

	public int getNumberEntries()
	{
		return _entries.size();
	}

	public void add(LoadProfileEntry entry)
	{
		// No duplicate check is made; LPValidation reports entries that repeat a testcase.
		_entries.add(entry);
	}

	public void remove(LoadProfileEntry entry)
	{
		_entries.remove(entry);
	}

	public boolean includesHTTPTestcases()
	{
		// With no entries both this and includesBrowserTestcases return false.
		for (LoadProfileEntry entry : _entries)
			if (entry.getITestcase() instanceof HTTPTestCase)
				return true;
		return false;
	}

	public boolean includesBrowserTestcases()
	{
		// Any testcase that is not an HTTPTestCase counts as a browser testcase.
		for (LoadProfileEntry entry : _entries)
			if (!(entry.getITestcase() instanceof HTTPTestCase))
				return true;
		return false;
	}

	// ---- users and duration

	public VUProfile getVUProfile()
	{
		return _vu_profile;
	}

	/** The users then follow the VU profile (the plan of profiles from before test plans). */
	public void setVUProfile(VUProfile profile)
	{
		// Setting a VU profile also replaces the test plan with a LegacyTestPlan, so a plan set
		// earlier is lost; call setTestPlan afterwards to use another plan.
		_vu_profile = profile;
		_test_plan = new LegacyTestPlan();
	}

	public ISteppedTestPlanFactory getTestPlan()
	{
		return _test_plan;
	}

	public void setTestPlan(ISteppedTestPlanFactory plan)
	{
		_test_plan = plan;
	}

	public TestDurationConfiguration getTestDurationConfiguration()
	{
		return _duration;
	}

	public void setTestDurationConfiguration(TestDurationConfiguration duration)
	{
		_duration = duration;
	}

	/** Milliseconds the test is expected to last. */
	public long estimateTotalDuration()
	{
		// With no duration configuration the test is taken to last 0 ms, so only users at time 0
		// count.
		return _duration == null ? 0 : _duration.getEstimatedDuration(this).toMilliSeconds();
	}

	/** The most users running at once over the expected length of the test, at most the licence's. */
	public long getEstimatedMaxUsers()
	{
		// Starts from the users at the estimated end, then raises it to the level of every plan
		// step started by then; for example steps of 50 users at 0 ms and 20 users at 60000 ms in
		// a 120000 ms test give 50, not the 20 at the end.
		long duration = estimateTotalDuration();
		long max_users = getUsersAt(duration);
		List<IHumanReadableTestPlanStep> steps = _test_plan == null ? null : _test_plan.createTestPlan();
		if (steps != null)
			for (IHumanReadableTestPlanStep step : steps)
				if (step.getStartTimeMillis() <= duration)
					max_users = Math.max(max_users, step.getUserLevel());
		// The cap means the result never exceeds the licence's maximum users.
		return Math.min(max_users, PrivilegeManager.getInstance().getLoadTestPrivileges().getMaxUsers());
	}

	/** The users the test plan (where it has steps), else the VU profile, runs at that time of the test. */
	public long getUsersAt(long elapsed_ms)
	{
		// The plan is rebuilt on every call.
		List<IHumanReadableTestPlanStep> steps = _test_plan == null ? null : _test_plan.createTestPlan();
		if (steps == null || steps.isEmpty())
			return _vu_profile == null ? 0 : _vu_profile.getUsersAt(elapsed_ms);
		long users = 0;
		// The last step in list order that has started by the given time wins; for steps of 10
		// users at 0 ms and 50 users at 60000 ms, 30000 ms gives 10.
		for (IHumanReadableTestPlanStep step : steps)
			if (step.getStartTimeMillis() <= elapsed_ms)
				users = step.getUserLevel();
		return users;
	}

	/** Engines needed for the simulated peak of users. */
	public int getEngineRecommendation(TestPlanSimulator simulator)
	{
		// Rounds up by whole engines and never returns less than 1: 1001 users give (1001 + 499) /
		// 500 = 3, 500 give 1, and 0 give 1.
		return (int)Math.max(1, (simulator.getMaxUsers() + USERS_PER_ENGINE - 1) / USERS_PER_ENGINE);
	}

	/** How often statistics are sampled during the test. */
	public Duration getSamplePeriod()
	{
		return _sample_period;
	}

	public void setSamplePeriod(Duration period)
	{
		_sample_period = period;
	}

	// ---- engines and errors

	/** The engines the profile uses; one not set yet names none (the engines enabled take part). */
	public EngineAssignmentConfiguration getEngineAssignmentConfiguration()
	{
		// When unset, a new empty configuration is returned on each call, so changes made to it
		// are not kept unless it is passed to the setter.
		return _engines != null ? _engines : new EngineAssignmentConfiguration(new ArrayList<>());
	}

	public void setEngineAssignmentConfiguration(EngineAssignmentConfiguration engines)
	{
		_engines = engines;
	}

	public int getMaxRecordedErrors()
	{
		return _max_recorded_errors;
	}

	public void setMax_recorded_errors(int max)
	{
		_max_recorded_errors = max;
	}

	public int getMaxRecordedErrorPages()
	{
		return _max_recorded_error_pages;
	}

	public void setMax_recorded_error_pages(int max)
	{
		_max_recorded_error_pages = max;
	}

	/** The goal on the failure rate of the whole test, or null. */
	public FailureRateGoal getFailureRateGoal()
	{
		return _failure_rate_goal;
	}

	public void setFailureRateGoal(FailureRateGoal goal)
	{
		_failure_rate_goal = goal;
	}

	/** How the reports analyse results of this profile. */
	public LoadtestAnalysisSettings getAnalysisSettings()
	{
		// Created on first read, so this getter never returns null, though the setter can store
		// null until the next read.
		if (_analysis_settings == null)
			_analysis_settings = new LoadtestAnalysisSettings();
		return _analysis_settings;
	}

	public void setAnalysisSettings(LoadtestAnalysisSettings settings)
	{
		_analysis_settings = settings;
	}

	/** Which metrics a test of this profile collects. */
	public MetricCollectionConfiguration getMetricCollectionConfig()
	{
		if (_collection == null)
			_collection = new MetricCollectionConfiguration();
		return _collection;
	}

	public void setMetricCollectionConfig(MetricCollectionConfiguration collection)
	{
		_collection = collection;
	}

	/** The stored settings of a report or results view, by its id; null when none. */
	public PropertyMap getReportSettings(String id)
	{
		// Settings are stored by reference under their id; putting another map under the same id
		// replaces the earlier one.
		return _report_settings.get(id);
	}

	public void setReportSettings(String id, PropertyMap settings)
	{
		_report_settings.put(id, settings);
	}

	/** The user levels the reports of this profile's results analyse; null for automatic. */
	public UserLevelSelector getUserLevelSelector()
	{
		return _user_levels;
	}

	public void setUserLevelSelector(UserLevelSelector selector)
	{
		_user_levels = selector;
	}

	/** The browser stepped testcases replay in, unless an entry names its own; null for none chosen. */
	public BrowserSpecification getDefaultBrowserSpec()
	{
		return _browser_spec;
	}

	public void setDefaultBrowserSpec(BrowserSpecification spec)
	{
		_browser_spec = spec;
	}

	/** The playback proxy strategy of this load test. */
	public ProxyStrategyConfiguration getProxyConfiguration()
	{
		// Never null: the field is initialised and clone gives the copy a new holder.
		return _proxy;
	}

	/** A proxy strategy kept in the profile; until one is chosen, the application's default. */
	private static class ProfileProxyConfiguration implements ProxyStrategyConfiguration, Serializable
	{
		public ProxySelectionStrategy getStrategy()
		{
			// Reads the application's default on every call while no strategy is set, so later
			// changes to the default are followed.
			return _strategy == null ? DefaultProxyStrategyConfiguration.getInstance().getStrategy() : _strategy;
		}

		public void setStrategy(ProxySelectionStrategy strategy)
		{
			_strategy = strategy;
		}

		/**
		 * Clearing the strategy makes getStrategy follow the application's default again.
		 */
		public void resetDefault()
		{
			_strategy = null;
		}

		private static final long serialVersionUID = 1L;

		private ProxySelectionStrategy _strategy;
	}

	/** A copy with its own entries, VU profile and duration; the testcases are shared. */
	@Override
	public LoadProfile clone() throws CloneNotSupportedException
	{
		// super.clone copies references, so fields not replaced below, such as the metadata,
		// report settings, analysis settings and metric configuration, stay shared with the
		// original.
		LoadProfile copy = (LoadProfile)super.clone();
		copy._entries = new ArrayList<LoadProfileEntry>();
		for (LoadProfileEntry entry : _entries)
			copy._entries.add(entry.clone());
		copy._vu_profile = _vu_profile == null ? null : _vu_profile.clone();
		copy._duration = _duration == null ? null : _duration.clone();
		copy._test_plan = _test_plan == null ? null : (ISteppedTestPlanFactory)_test_plan.clone();
		// A new holder keeps setStrategy on the copy from changing the original; a null strategy
		// carries over, so both still follow the default.
		copy._proxy = new ProfileProxyConfiguration();
		copy._proxy._strategy = _proxy._strategy;
		return copy;
	}

	/** A full copy (by serialization) whose entries point at the same testcases as this one's. */
	public Object deepClone() throws CloneNotSupportedException
	{
		// Every field is copied here, including each entry's testcase.
		LoadProfile copy = (LoadProfile)HTTPTestCase.copy(this);
		// Matches entries by index, so the copy's entries must be in the same order and number as
		// this profile's.
		for (int i = 0; i < _entries.size(); i++)
			copy._entries.get(i).setITestcase(_entries.get(i).getITestcase());
		return copy;
	}

	private static final long serialVersionUID = 1L;

	private String _name;
	/**
	 * Stamped with the time the profile is constructed and kept for its lifetime.
	 */
	private final ResourceMetadata _metadata = new ResourceMetadata(System.currentTimeMillis());
	private List<LoadProfileEntry> _entries = new ArrayList<LoadProfileEntry>();
	/**
	 * A new profile starts with a step VU profile, a ramp test plan and a fixed duration; because
	 * the ramp plan is set, it rather than the VU profile decides user counts whenever it yields
	 * steps.
	 */
	private VUProfile _vu_profile = new VUProfileStep();
	private ISteppedTestPlanFactory _test_plan = new RampTestPlan();
	private TestDurationConfiguration _duration = new FixedDurationConfiguration();
	/**
	 * Statistics are sampled every 10 seconds unless changed.
	 */
	private Duration _sample_period = new Duration(10L, Duration.Unit.SECONDS);
	/**
	 * Stays null until set; the getter then returns an empty configuration instead.
	 */
	private EngineAssignmentConfiguration _engines;
	private int _max_recorded_errors = 1000;
	private int _max_recorded_error_pages = 100;
	private FailureRateGoal _failure_rate_goal;
	private LoadtestAnalysisSettings _analysis_settings;
	private MetricCollectionConfiguration _collection;
	private final HashMap<String, PropertyMap> _report_settings = new HashMap<String, PropertyMap>();
	private UserLevelSelector _user_levels;
	private BrowserSpecification _browser_spec;
	private ProfileProxyConfiguration _proxy = new ProfileProxyConfiguration();
}
