/*
 * Builds a TestPlanSimulator for the stored load profile and turns its per-minute samples into a
 * chart, which goes with the simulator to every listener after they have first been told to clear.
 * setTestPlan stores the profile and simulates either inline or on a daemon thread.
 * setInflightStatus stores a running test's position and simulates again, so the chart gains a
 * one-point series. simulate is synchronized, so runs from both paths happen one at a time.
 */
package com.webperfcenter.trainer.model.testplan;

import java.util.concurrent.CopyOnWriteArrayList;

import com.dalvinia.chart.SimpleChart;
import com.webperfcenter.trainer.model.LoadProfile;
import com.webperfcenter.util.Debug;
import com.webperfcenter.util.TextFactory;

/**
 * Simulates a load profile's test plan and hands the result, with a chart of the planned users
 * per minute (and where a running test is now), to its listeners.
 */
public class TestPlanSimulationRunner
{
	/** Hears each new simulation result. */
	public interface SimulationResultListener
	{
		void resultAvailable(TestPlanSimulator simulator, SimpleChart chart);

		/** The previous result no longer applies. */
		void clearResult();
	}

	public void addListener(SimulationResultListener listener)
	{
		_listeners.addIfAbsent(listener);
	}

	/**
	 * Simulates the profile's plan, in a background thread when asked, then runs done (may be
	 * null).
	 */
	public void setTestPlan(LoadProfile profile, boolean background, Runnable done)
	{
		_profile = profile;
		Runnable run = () ->
		{
			simulate();
			// Runs even when simulation failed, since simulate returns quietly after logging.
			if (done != null)
				done.run();
		};
		if (!background)
			run.run();
		else
		{
			Thread thread = new Thread(run, "TestPlanSimulationRunner");
			thread.setDaemon(true);
			thread.start();
		}
	}

	/** A test of the plan is running: its elapsed time and users now are added to the chart. */
	public void setInflightStatus(long milliseconds, long extant_users)
	{
		_inflight_ms = milliseconds;
		_inflight_users = extant_users;
		// Without a profile only the status is stored; the chart from the next setTestPlan will
		// include it.
		if (_profile != null)
			simulate();
	}

	private synchronized void simulate()
	{
		// Cleared first, so when simulation fails the listeners are left with no result rather
		// than a stale one.
		for (SimulationResultListener l : _listeners)
			l.clearResult();
		TestPlanSimulator simulator;
		try
		{
			simulator = new TestPlanSimulator(_profile);
		}
		catch (RuntimeException e)
		{
			Debug.log.out("TestPlanSimulationRunner.simulate() - the plan can't be simulated", e);
			return;
		}
		long[] samples = simulator.getSamples();
		double[] minutes = new double[samples.length];
		double[] users = new double[samples.length];
		for (int i = 0; i < samples.length; i++)
		{
			// With SAMPLE_MS at one minute, the x value is just i: sample 3 plots at 3.0 minutes.
			minutes[i] = i * (double)TestPlanSimulator.SAMPLE_MS / 60000;
			users[i] = samples[i];
		}
		SimpleChart chart = new SimpleChart(TextFactory.getText("TestPlanSimulationRunner.title"),
			TextFactory.getText("TestPlanSimulationRunner.minutes"), TextFactory.getText("TestPlanSimulationRunner.users"));
		chart.addSeries(TextFactory.getText("TestPlanSimulationRunner.planned"), minutes, users);
		// Only a positive elapsed time adds the one-point series; for example, 90000 ms plots at
		// 1.5 minutes.
		if (_inflight_ms > 0)
			chart.addSeries(TextFactory.getText("TestPlanSimulationRunner.now"),
				new double[] { _inflight_ms / 60000.0 }, new double[] { _inflight_users });
		for (SimulationResultListener l : _listeners)
			l.resultAvailable(simulator, chart);
	}

	private final CopyOnWriteArrayList<SimulationResultListener> _listeners = new CopyOnWriteArrayList<SimulationResultListener>();
	/**
	 * Volatile because callers write these while simulate may be reading them on the background
	 * thread.
	 */
	private volatile LoadProfile _profile;
	private volatile long _inflight_ms;
	private volatile long _inflight_users;
}
