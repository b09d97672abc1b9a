/*
 * Think time capped at a maximum that is converted to milliseconds once, in the constructor: with
 * a 5000 ms cap, 8000 ms recorded gives 5000, and 3000 gives 3000.
 */
package com.webperfcenter.trainer.model.replay;

import com.dalvinia.util.Duration;
import com.webperfcenter.util.TextFactory;

/**
 * Waits as long as the recording did, but no longer than a maximum.
 */
public class CappedTTG extends ThinkTimeGenerator
{
	public CappedTTG(Duration max)
	{
		_max_ms = max.toMilliSeconds();
	}

	@Override
	public long getThinkTime(long recorded_ms)
	{
		return Math.min(recorded_ms, _max_ms);
	}

	@Override
	public String toString()
	{
		return TextFactory.getText("ThinkTime.capped", new Object[] { Long.valueOf(_max_ms) });
	}

	private static final long serialVersionUID = 1L;

	private final long _max_ms;
}
