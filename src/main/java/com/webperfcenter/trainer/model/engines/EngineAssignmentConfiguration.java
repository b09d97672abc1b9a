/*
 * Immutable ordered list of engine rules, read front to back by EngineAssignmentSimulator so that
 * later rules override earlier ones.
 */
package com.webperfcenter.trainer.model.engines;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The load engines a load profile uses, as rules applied in order.
 */
public class EngineAssignmentConfiguration implements Serializable
{
	public EngineAssignmentConfiguration(List<EngineAssignmentRule> rules)
	{
		// Copied, so later changes to the caller's list don't reach the configuration.
		_rules = new ArrayList<EngineAssignmentRule>(rules);
	}

	public List<EngineAssignmentRule> getRules()
	{
		return Collections.unmodifiableList(_rules);
	}

	private static final long serialVersionUID = 1L;

	private final List<EngineAssignmentRule> _rules;
}
