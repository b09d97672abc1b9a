/*
 * Immutable rule asking for a number of cloud engines in one datacenter. EngineAssignmentSimulator
 * keeps up to that many of the datacenter's known engines and counts the shortfall as launches, as
 * CloudEngineLaunchPool.countLaunches does; a disabled rule drops all of them and launches none.
 */
package com.webperfcenter.trainer.model.engines;

import com.webperfcenter.trainer.controller.engines.CloudDatacenter;

/**
 * How many cloud engines of a datacenter take part; those not running yet are launched.
 */
public class CloudEngineAssignmentRule implements EngineAssignmentRule
{
	public CloudEngineAssignmentRule(CloudDatacenter datacenter, int engines, boolean enabled)
	{
		_datacenter = datacenter;
		_engines = engines;
		_enabled = enabled;
	}

	public CloudDatacenter getDatacenter()
	{
		return _datacenter;
	}

	public int getNumberEngines()
	{
		return _engines;
	}

	public boolean getEnabled()
	{
		return _enabled;
	}

	private static final long serialVersionUID = 1L;
	private final CloudDatacenter _datacenter;
	private final int _engines;
	private final boolean _enabled;
}
