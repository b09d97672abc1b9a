/*
 * Think time equal to the recorded one, unchanged, labelled through TextFactory.
 */
package com.webperfcenter.trainer.model.replay;

import com.webperfcenter.util.TextFactory;

/**
 * Waits as long as the recording did.
 */
public class RecordedTTG extends ThinkTimeGenerator
{
	@Override
	public long getThinkTime(long recorded_ms)
	{
		return recorded_ms;
	}

	@Override
	public String toString()
	{
		return TextFactory.getText("ThinkTime.recorded");
	}

	private static final long serialVersionUID = 1L;
}
