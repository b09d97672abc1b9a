/*
 * Holds the settings under which virtual users run one testcase of a load profile. Every field has
 * a default, so an entry is usable as soon as it is built around its testcase. Speed, weight,
 * think times, start mode, iteration delay, repeat limit and redirect host are plain fields set
 * afterwards. The entry is serialized with its profile, and clone gives a copy that shares the
 * testcase, speed and think-time generator objects.
 */
package com.webperfcenter.trainer.model;

import java.io.Serializable;

import com.dalvinia.net.NetworkSpeedSetting;
import com.dalvinia.net.NetworkSpeedSettingManager;
import com.dalvinia.realbrowsers.model.testcase.ITestcase;
import com.webperfcenter.trainer.model.replay.ThinkTimeGenerator;

/**
 * One testcase of a load profile, with how its virtual users run it: weight (share of the
 * users), think times, start mode, delay between iterations and the most repeats.
 */
public class LoadProfileEntry implements Serializable, Cloneable
{
	/** How the users of an entry start: all at the beginning of the testcase, or spread at random. */
	public enum StartMode
	{
		IMMEDIATE, RANDOM
	}

	public LoadProfileEntry(ITestcase testcase)
	{
		_testcase = testcase;
	}

	public ITestcase getITestcase()
	{
		return _testcase;
	}

	/** Points the entry at another testcase, e.g. the same-named one of the repository it is added to. */
	public void setITestcase(ITestcase testcase)
	{
		_testcase = testcase;
	}

	public String getName()
	{
		// The name comes straight from the current testcase, so it follows any setITestcase call.
		return _testcase.getName();
	}

	/** The connection speed the users are limited to. */
	public NetworkSpeedSetting getSpeed()
	{
		return _speed;
	}

	public void setSpeed(NetworkSpeedSetting speed)
	{
		_speed = speed;
	}

	public int getWeight()
	{
		return _weight;
	}

	public void setWeight(int weight)
	{
		_weight = weight;
	}

	public ThinkTimeGenerator getThinkTimeGenerator()
	{
		return _ttg;
	}

	public void setThinkTimeGenerator(ThinkTimeGenerator ttg)
	{
		_ttg = ttg;
	}

	public StartMode getStartMode()
	{
		return _start_mode;
	}

	public void setStartMode(StartMode mode)
	{
		_start_mode = mode;
	}

	public int getIterationDelayMs()
	{
		return _delay_ms;
	}

	/**
	 * Sets the value getIterationDelayMs returns, the pause in milliseconds that
	 * RunToCompletionConfiguration adds to each run of the testcase.
	 */
	public void setDelayMs(int delay)
	{
		_delay_ms = delay;
	}

	/** The most times a user runs the testcase; 0 for no limit. */
	public int getMaximumRepeats()
	{
		return _max_repeats;
	}

	public void setMaximumRepeats(int repeats)
	{
		_max_repeats = repeats;
	}

	/** The host the testcase's requests go to instead of the recorded one (older profiles), or null. */
	public String getRedirectHost()
	{
		return _redirect_host;
	}

	public void setRedirectHost(String host)
	{
		_redirect_host = host;
	}

	@Override
	public LoadProfileEntry clone()
	{
		try
		{
			// Object.clone copies each field, so a setter called on the copy leaves the original
			// alone while the referenced objects stay shared; the exception cannot occur because
			// the class implements Cloneable.
			return (LoadProfileEntry)super.clone();
		}
		catch (CloneNotSupportedException e)
		{
			throw new IllegalStateException(e);
		}
	}

	private static final long serialVersionUID = 1L;

	private ITestcase _testcase;
	private NetworkSpeedSetting _speed = NetworkSpeedSettingManager.UNLIMITED;
	private int _weight = 100;
	private ThinkTimeGenerator _ttg = ThinkTimeGenerator.getDefaultGenerator();
	private StartMode _start_mode = StartMode.IMMEDIATE;
	private int _delay_ms;
	private int _max_repeats;
	private String _redirect_host;
}
