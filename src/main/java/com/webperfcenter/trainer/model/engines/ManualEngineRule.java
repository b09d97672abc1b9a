/*
 * Immutable rule that keeps or drops the known remote engine whose address equals this one; an
 * enabled rule for an unknown address marks the assignment incomplete.
 */
package com.webperfcenter.trainer.model.engines;

import com.dalvinia.net.hostname.HostPort;

/**
 * Whether the remote engine at an address takes part.
 */
public class ManualEngineRule implements EngineAssignmentRule
{
	public ManualEngineRule(HostPort address, boolean enabled)
	{
		_address = address;
		_enabled = enabled;
	}

	public HostPort getAddress()
	{
		return _address;
	}

	public boolean getEnabled()
	{
		return _enabled;
	}

	private static final long serialVersionUID = 1L;

	private final HostPort _address;
	private final boolean _enabled;
}
