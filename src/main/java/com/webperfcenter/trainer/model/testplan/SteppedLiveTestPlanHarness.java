/*
 * Maps the elapsed time of a running load test to a user count by finding the plan step that has
 * begun, with all time spent paused subtracted so that later steps run late by that much. Callers
 * drive it with advance; setPaused only arms a pause, which advance then starts and ends.
 * Listeners hear the step in progress on every advance, and the upcoming step only when the step
 * or the pause changes, always outside the lock. Plan, position and pause state are guarded by the
 * harness's monitor.
 */
package com.webperfcenter.trainer.model.testplan;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.webperfcenter.util.TextFactory;

/**
 * Runs the steps of a test plan during a load test: told the elapsed time, it gives the users to
 * run and tells the listeners when a step begins. A pause holds the current users for a time.
 */
public class SteppedLiveTestPlanHarness
{
	public SteppedLiveTestPlanHarness(List<IHumanReadableTestPlanStep> steps)
	{
		setTestPlan(steps);
	}

	public synchronized void setTestPlan(List<IHumanReadableTestPlanStep> steps)
	{
		// The list is copied, so later changes to the caller's list don't alter the plan; _current
		// goes back to -1, but any pause and the paused total stay.
		_steps = new ArrayList<IHumanReadableTestPlanStep>(steps);
		_current = -1;
	}

	/** The factory the plan was made from, for the editor to show. */
	public void setSourceFactoryHint(ISteppedTestPlanFactory factory)
	{
		_source = factory;
	}

	public ISteppedTestPlanFactory getSourceFactoryHint()
	{
		return _source;
	}

	/** Holds the current users for so many milliseconds (from the next advance); 0 ends a pause. */
	public synchronized void setPaused(long ms)
	{
		_pause = ms;
	}

	public synchronized long getPaused()
	{
		return _pause;
	}

	/**
	 * The users to run at that time of the test; the listeners hear of the step in progress (the
	 * pause while paused) each time, and of the next step (or that there is none) when a step or a
	 * pause begins and when a pause ends.
	 */
	public long advance(long elapsed_ms)
	{
		IHumanReadableTestPlanStep step = null;
		IHumanReadableTestPlanStep next = null;
		synchronized (this)
		{
			boolean resumed = false;
			// Starts an armed pause; next is the held step, shifted only by the pauses before this
			// one.
			if (_pause > 0 && _pause_start < 0)
			{
				_pause_start = elapsed_ms;
				// the step held by the pause goes on after it
				if (_current >= 0)
					next = shifted(_steps.get(_current));
			}
			if (_pause_start >= 0)
			{
				// Worked case: steps at 0 (10 users) and 60000 (20 users), advance(65000) has
				// reported step 2, then a 30000 ms pause is armed. advance(70000) starts it, and
				// calls up to 99999 report the pause while returning 20. advance(100000) ends it:
				// _paused_total becomes 30000, the plan time is 70000, and step 2 is reported as
				// starting at 90000.
				if (_pause > 0 && elapsed_ms - _pause_start < _pause)
					step = pausedStep();
				else
				{
					_paused_total += elapsed_ms - _pause_start;
					_pause_start = -1;
					_pause = 0;
					resumed = true;
				}
			}
			if (step == null)
			{
				// Takes the last step whose start is at or before the plan time, scanning every
				// step.
				long shifted = elapsed_ms - _paused_total;
				int index = -1;
				for (int i = 0; i < _steps.size(); i++)
					if (_steps.get(i).getStartTimeMillis() <= shifted)
						index = i;
				if (index < 0)
					return 0;
				// the steps are told late by the time spent paused
				step = shifted(_steps.get(index));
				// Resuming always announces the next step again, because the pause had announced
				// the held step as next.
				if (index != _current || resumed)
				{
					_current = index;
					next = index + 1 < _steps.size() ? shifted(_steps.get(index + 1)) : NO_NEXT_STEP;
				}
				_users = step.getUserLevel();
			}
		}
		// Listeners run outside the lock, so a slow listener doesn't block setPaused or other
		// threads calling advance.
		fire(ILiveTestPlanListener.EventType.STEP_IN_PROGRESS, step);
		if (next != null)
			fire(ILiveTestPlanListener.EventType.STEP_UPCOMMING, next);
		return _users;
	}

	/** A listener added while a step runs hears of that step (and the next) at once. */
	public void addListener(ILiveTestPlanListener listener)
	{
		// A listener already present is neither added twice nor told again; if no step has run
		// yet, it hears nothing until the next advance.
		if (!_listeners.addIfAbsent(listener))
			return;
		IHumanReadableTestPlanStep step;
		IHumanReadableTestPlanStep next;
		synchronized (this)
		{
			if (_current < 0)
				return;
			if (_pause_start >= 0)
			{
				step = pausedStep();
				// While paused, the held step is what comes next.
				next = shifted(_steps.get(_current));
			}
			else
			{
				step = shifted(_steps.get(_current));
				next = _current + 1 < _steps.size() ? shifted(_steps.get(_current + 1)) : NO_NEXT_STEP;
			}
		}
		listener.testPlanStepProgress(ILiveTestPlanListener.EventType.STEP_IN_PROGRESS, step);
		listener.testPlanStepProgress(ILiveTestPlanListener.EventType.STEP_UPCOMMING, next);
	}

	public void removeListener(ILiveTestPlanListener listener)
	{
		_listeners.remove(listener);
	}

	private void fire(ILiveTestPlanListener.EventType type, IHumanReadableTestPlanStep step)
	{
		for (ILiveTestPlanListener listener : _listeners)
			listener.testPlanStepProgress(type, step);
	}

	/** The step as it runs: begun later by the time spent paused so far. */
	private IHumanReadableTestPlanStep shifted(IHumanReadableTestPlanStep step)
	{
		// Builds a new object on each call, so a listener keeps a snapshot that later pauses don't
		// change.
		return new LiveStep(step.getName(), step.getUserLevel(), step.getStartTimeMillis() + _paused_total, step.getDurationMillis(), false);
	}

	/** The pause as a step: from when it began, for as long as it was asked. */
	private IHumanReadableTestPlanStep pausedStep()
	{
		// Carries the user level in force when the pause began; its start is unshifted elapsed
		// time.
		return new LiveStep(TextFactory.getText("Paused"), _users, _pause_start, _pause, true);
	}

	/** A step as the listeners are told of it: a step of the plan as it runs, or the pause. */
	private static class LiveStep implements IHumanReadableTestPlanStep
	{
		LiveStep(String name, long users, long start_ms, long duration_ms, boolean paused)
		{
			_name = name;
			_users = users;
			_start_ms = start_ms;
			_duration_ms = duration_ms;
			_paused = paused;
		}

		public String getName()
		{
			return _name;
		}

		public long getUserLevel()
		{
			return _users;
		}

		public long getStartTimeMillis()
		{
			return _start_ms;
		}

		public long getDurationMillis()
		{
			return _duration_ms;
		}

		public boolean isPaused()
		{
			return _paused;
		}

		private final String _name;
		private final long _users;
		private final long _start_ms;
		private final long _duration_ms;
		private final boolean _paused;
	}

	/** The next step of the last step: there is none. */
	private static final IHumanReadableTestPlanStep NO_NEXT_STEP = new IHumanReadableTestPlanStep()
	{
		public String getName()
		{
			return TextFactory.getText("None");
		}

		public long getUserLevel()
		{
			return 0;
		}

		public long getStartTimeMillis()
		{
			return 0;
		}

		public long getDurationMillis()
		{
			return 0;
		}

		public boolean isPaused()
		{
			return false;
		}
	};

	private List<IHumanReadableTestPlanStep> _steps;
	/**
	 * Index of the step last reported in progress; -1 before the first step and after setTestPlan.
	 */
	private int _current = -1;
	private long _users;
	/**
	 * Requested pause length; stays set while the pause runs and is zeroed when it ends.
	 */
	private long _pause;
	/**
	 * Elapsed time at which the running pause began; -1 when not paused.
	 */
	private long _pause_start = -1;
	/** Milliseconds spent paused, by which the steps are late. */
	private long _paused_total;
	private ISteppedTestPlanFactory _source;
	/**
	 * Copy-on-write, so fire iterates a snapshot while listeners add or remove themselves.
	 */
	private final CopyOnWriteArrayList<ILiveTestPlanListener> _listeners = new CopyOnWriteArrayList<ILiveTestPlanListener>();
}
