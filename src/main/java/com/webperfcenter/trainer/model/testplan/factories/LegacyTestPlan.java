/*
 * A step-less plan factory: every createTestPlan call returns a new empty list, and the duration
 * hint is always one hour. The static key/value store is shared by all instances, lives only in
 * memory and is guarded by the class lock.
 */
package com.webperfcenter.trainer.model.testplan.factories;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.dalvinia.util.Duration;
import com.webperfcenter.trainer.model.testplan.IHumanReadableTestPlanStep;
import com.webperfcenter.trainer.model.testplan.ISteppedTestPlanFactory;
import com.webperfcenter.util.TextFactory;

/**
 * The plan of profiles made before test plans existed: no steps of its own, the users follow the
 * profile's VU profile for the whole duration. Also keeps the values last entered in the ramp
 * editors, by key.
 */
public class LegacyTestPlan implements ISteppedTestPlanFactory
{
	public List<IHumanReadableTestPlanStep> createTestPlan()
	{
		return new ArrayList<IHumanReadableTestPlanStep>();
	}

	public Duration getTotalDurationHint()
	{
		return new Duration(1L, Duration.Unit.HOURS);
	}

	@Override
	public Object clone()
	{
		try
		{
			return super.clone();
		}
		catch (CloneNotSupportedException e)
		{
			// The class is Cloneable through its interface, so this only converts the checked
			// exception.
			throw new IllegalStateException(e);
		}
	}

	@Override
	public String toString()
	{
		return TextFactory.getText("LegacyTestPlan.description");
	}

	public static synchronized long getValueFromKey(String key, long default_value)
	{
		Long value = VALUES.get(key);
		// A missing key yields the caller's default, never null.
		return value == null ? default_value : value;
	}

	public static synchronized void setValueFromKey(String key, long value)
	{
		VALUES.put(key, value);
	}

	/**
	 * Static, so it is not part of a serialized plan.
	 */
	private static final Map<String, Long> VALUES = new HashMap<String, Long>();
	private static final long serialVersionUID = 1L;
}
