/*
 * Immutable rule that keeps or drops the program's built-in local engine,
 * LocalEngineConfiguration.INSTANCE.
 */
package com.webperfcenter.trainer.model.engines;

/**
 * Whether the engine inside this program takes part.
 */
public class LocalEngineAssignmentRule implements EngineAssignmentRule
{
	public LocalEngineAssignmentRule(boolean enabled)
	{
		_enabled = enabled;
	}

	public boolean getEnabled()
	{
		return _enabled;
	}

	private static final long serialVersionUID = 1L;

	private final boolean _enabled;
}
