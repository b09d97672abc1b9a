/*
 * Drives the shared replayer one testcase at a time: it sets each one, configures it, plays it and
 * waits for it to end, so each setTestcase comes after the previous replay has stopped. Listeners
 * hear the start, each item's start and finish with running counts, and the end. cancel works from
 * another thread through a volatile flag and a stop request.
 */
package com.dalvinia.analyzer.replay;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.dalvinia.net.NetworkSpeedSetting;
import com.dalvinia.net.http.PlayMode;
import com.dalvinia.net.http.ReplayMode;
import com.dalvinia.repository.Repository;
import com.webperfcenter.trainer.model.HTTPTestCase;

/**
 * Replays testcases, each with its own repository, one after another with the shared
 * {@link Replayer}, with the think time chosen for it, counting those whose replay has errors;
 * cancel stops the current replay and the rest.
 */
public class MultipleReplayController
{
	/** The repositories are those of the testcases, one for each, in the same order. */
	public MultipleReplayController(List<Repository> repositories, List<HTTPTestCase> testcases)
	{
		// Takes copies, so later changes to the caller's lists do not affect the run; a repository
		// list shorter than the testcases throws IndexOutOfBoundsException at the first testcase
		// without one.
		_repositories = new ArrayList<Repository>(repositories);
		_testcases = new ArrayList<HTTPTestCase>(testcases);
	}

	/** Replays them all; returns when done or cancelled. */
	public void run()
	{
		for (MultipleReplayListener l : _listeners)
			l.multipleReplayStarted(_testcases.size());
		int completed = 0;
		int failures = 0;
		Exception exception = null;
		Replayer replayer = Replayer.getInstance();
		// a speed chosen for this run holds for each of its testcases
		NetworkSpeedSetting speed = replayer.getNetworkSpeed();
		try
		{
			for (int i = 0; i < _testcases.size(); i++)
			{
				if (_cancelled)
					break;
				HTTPTestCase testcase = _testcases.get(i);
				for (MultipleReplayListener l : _listeners)
					l.multipleReplayProgressStart(testcase.getName());
				replayer.setTestcase(_repositories.get(i), testcase);
				replayer.setFastMode(false);
				replayer.setReplayMode(ReplayMode.INTERACTIVE);
				replayer.setPlayMode(PlayMode.DEFAULT_MODE_REPLAY_INTERACTIVE);
				// Set again each time because play clears the speed after using it, which would
				// leave later testcases on the replay default.
				replayer.setNetworkSpeed(speed);
				replayer.play();
				// Blocks this thread until the replay thread ends, whether the replay finished,
				// failed or was stopped by cancel.
				replayer.waitForStop();
				// A replay stopped by cancel still counts as completed, since waitForStop returns
				// once it ends; the loop then breaks on the flag.
				completed++;
				if (replayer.getResult() == null || replayer.getResult().hasSeriousError())
					failures++;
				for (MultipleReplayListener l : _listeners)
					l.multipleReplayProgressFinish(completed, _testcases.size(), failures);
			}
		}
		catch (InterruptedException | IOException e)
		{
			// An interrupt, or a replay that cannot start, ends the run, and it is reported as
			// aborted with the exception.
			exception = e;
		}
		for (MultipleReplayListener l : _listeners)
			l.multipleReplayFinished(completed, _cancelled || exception != null, exception);
	}

	public void cancel()
	{
		_cancelled = true;
		Replayer.getInstance().requestStop();
	}

	public void addMultipleReplayListener(MultipleReplayListener listener)
	{
		_listeners.addIfAbsent(listener);
	}

	public void removeMultipleReplayListener(MultipleReplayListener listener)
	{
		_listeners.remove(listener);
	}

	private final List<Repository> _repositories;
	private final List<HTTPTestCase> _testcases;
	private final CopyOnWriteArrayList<MultipleReplayListener> _listeners = new CopyOnWriteArrayList<MultipleReplayListener>();
	private volatile boolean _cancelled;
}
