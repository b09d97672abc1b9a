/*
 * Think time of zero whatever was recorded, labelled through TextFactory.
 */
package com.webperfcenter.trainer.model.replay;

import com.webperfcenter.util.TextFactory;

/**
 * Never waits.
 */
public class NoTTG extends ThinkTimeGenerator
{
	@Override
	public long getThinkTime(long recorded_ms)
	{
		return 0;
	}

	@Override
	public String toString()
	{
		return TextFactory.getText("ThinkTime.none");
	}

	private static final long serialVersionUID = 1L;
}
