/*
 * Computes the running users of a stepped profile from seven settings held in fields: a start
 * count, an increase applied once per period and ramped in over the increase duration, and an
 * optional cap. Setters may change any setting at any time, and each getUsersAt call works from
 * the current values.
 */
package com.webperfcenter.trainer.model;

import com.dalvinia.util.Duration;

/**
 * Users added in steps: the test starts with the start users; when increasing, every increase
 * period adds the increase users, spread over the increase duration; when limited, never more
 * than the limit.
 */
public class VUProfileStep extends VUProfile
{
	public VUProfileStep()
	{
		// Default of 10 users, adding 10 each minute ramped over that minute, capped at 100, with
		// increasing and limiting both off, so the profile stays at 10 users.
		this(10, 10, new Duration(1L, Duration.Unit.MINUTES), new Duration(1L, Duration.Unit.MINUTES), 100, false, false);
	}

	public VUProfileStep(int start_users, int increase_users, Duration increase_period, Duration increase_duration,
		int limit_users, boolean increase_active, boolean limit_active)
	{
		_start_users = start_users;
		_increase_users = increase_users;
		_increase_period = increase_period;
		_increase_duration = increase_duration;
		_limit_users = limit_users;
		_increase_active = increase_active;
		_limit_active = limit_active;
	}

	@Override
	public int getUsersAt(long elapsed_ms)
	{
		// Worked in long so that steps times the increase can't overflow int. Example with start
		// 10, increase 10, and a one-minute period and duration, at 90000 ms: 1 whole step plus
		// 30000 ms into the next gives 10 + 10 + 5 = 25 users.
		long users = _start_users;
		long period = _increase_period.toMilliSeconds();
		// With increasing off, or with a zero or negative period, the count stays at the start
		// users, still subject to the limit.
		if (_increase_active && period > 0)
		{
			long steps = elapsed_ms / period;
			long into_step = elapsed_ms % period;
			// The ramp never exceeds the period, so each increase is fully in before the next step
			// begins. It is at least 1 ms, so a zero duration adds the whole increase at once
			// instead of dividing by zero.
			long ramp = Math.max(1, Math.min(_increase_duration.toMilliSeconds(), period));
			// The partial increase is capped at the full increase, and the division truncates: 10
			// users ramped over 60000 ms add one user every 6000 ms.
			users += steps * _increase_users + Math.min(_increase_users, _increase_users * into_step / ramp);
		}
		if (_limit_active)
			users = Math.min(users, _limit_users);
		// Clamped to int range only at the top; an active limit has already been applied.
		return (int)Math.min(users, Integer.MAX_VALUE);
	}

	public int getStartUsers()
	{
		return _start_users;
	}

	public void setStartUsers(int users)
	{
		_start_users = users;
	}

	/** The increase, kept while increasing is off. */
	public int getSavedIncreaseUsers()
	{
		return _increase_users;
	}

	public void setIncreaseUsers(int users)
	{
		_increase_users = users;
	}

	public Duration getIncreasePeriod()
	{
		return _increase_period;
	}

	public void setIncreasePeriod(Duration period)
	{
		_increase_period = period;
	}

	public Duration getIncreaseDuration()
	{
		return _increase_duration;
	}

	public void setIncreaseDuration(Duration duration)
	{
		_increase_duration = duration;
	}

	/** The limit, kept while limiting is off. */
	public int getSavedLimitUsers()
	{
		return _limit_users;
	}

	public void setLimitUsers(int users)
	{
		_limit_users = users;
	}

	public boolean getIncreaseActive()
	{
		return _increase_active;
	}

	public void setIncreaseActive(boolean active)
	{
		_increase_active = active;
	}

	public boolean getLimitActive()
	{
		return _limit_active;
	}

	public void setLimitActive(boolean active)
	{
		_limit_active = active;
	}

	private static final long serialVersionUID = 1L;

	private int _start_users;
	private int _increase_users;
	private Duration _increase_period;
	private Duration _increase_duration;
	private int _limit_users;
	private boolean _increase_active;
	private boolean _limit_active;
}
