/*
 * Accumulates rules in the order they are added and builds an EngineAssignmentConfiguration,
 * optionally headed by DisableAllRule; build can be called repeatedly and copies the rules each
 * time.
 */
package com.webperfcenter.trainer.model.engines;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects the rules the engine selection widgets give, then builds the configuration.
 */
public class EngineAssignmentConfigurationBuilder
{
	public void addRule(EngineAssignmentRule rule)
	{
		_rules.add(rule);
	}

	/** With true, engines no rule names are left out (DisableAllRule). */
	public void setDisableOtherEngines(boolean disable)
	{
		_disable_others = disable;
	}

	public EngineAssignmentConfiguration build()
	{
		List<EngineAssignmentRule> rules = new ArrayList<EngineAssignmentRule>(_rules);
		// Put first so that it clears the enabled engines before the other rules re-add the ones
		// they name; placed later, it would undo them.
		if (_disable_others)
			rules.add(0, DisableAllRule.INSTANCE);
		return new EngineAssignmentConfiguration(rules);
	}

	private final List<EngineAssignmentRule> _rules = new ArrayList<EngineAssignmentRule>();
	private boolean _disable_others;
}
