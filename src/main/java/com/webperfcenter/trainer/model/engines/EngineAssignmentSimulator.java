/*
 * Simulates an engine assignment against the engines known to EngineConfigurationManager. It
 * starts from the engines enabled now, applies each rule in order to a set, keeps the result as
 * the residual engines and counts the cloud engines still to launch. configure must run before the
 * getters, which report no engines until then, and each call replaces the previous result.
 */
package com.webperfcenter.trainer.model.engines;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import com.webperfcenter.trainer.controller.engines.CloudEngineConfiguration;
import com.webperfcenter.trainer.controller.engines.EngineConfiguration;
import com.webperfcenter.trainer.controller.engines.EngineConfigurationManager;
import com.webperfcenter.trainer.controller.engines.LocalEngineConfiguration;
import com.webperfcenter.trainer.controller.engines.RemoteEngineConfiguration;
import com.webperfcenter.trainer.model.LoadProfile;

/**
 * Works out, without changing anything, which load engines a profile's engine assignment would
 * use: the known engines the rules leave in (starting from those enabled now) and the cloud
 * engines still to be launched.
 */
public class EngineAssignmentSimulator
{
	/** @param profile the profile whose engines are simulated (its assignment is given to configure) */
	public EngineAssignmentSimulator(LoadProfile profile)
	{
	}

	public void configure(EngineAssignmentConfiguration config)
	{
		EngineConfiguration[] known = EngineConfigurationManager.INSTANCE.getConfigurations();
		Set<EngineConfiguration> used = new LinkedHashSet<EngineConfiguration>();
		for (EngineConfiguration engine : known)
			if (engine.isEnabled())
				used.add(engine);
		// Reset so that repeated configure calls don't add to the last result.
		_new_cloud = 0;
		_missing = false;
		// A null configuration leaves only the engines enabled now.
		for (EngineAssignmentRule rule : config == null ? new ArrayList<EngineAssignmentRule>() : config.getRules())
		{
			if (rule instanceof DisableAllRule)
				used.clear();
			else if (rule instanceof LocalEngineAssignmentRule)
				set(used, LocalEngineConfiguration.INSTANCE, ((LocalEngineAssignmentRule)rule).getEnabled());
			else if (rule instanceof ManualEngineRule)
			{
				ManualEngineRule manual = (ManualEngineRule)rule;
				EngineConfiguration engine = null;
				// Keeps the last known remote engine with an equal address if several match.
				for (EngineConfiguration e : known)
					if (e instanceof RemoteEngineConfiguration && ((RemoteEngineConfiguration)e).getAddress().equals(manual.getAddress()))
						engine = e;
				// Only an enabled rule for an unknown address marks the setup incomplete; a
				// disabled one has nothing to remove.
				if (engine != null)
					set(used, engine, manual.getEnabled());
				else if (manual.getEnabled())
					_missing = true;
			}
			else if (rule instanceof CloudEngineAssignmentRule)
			{
				CloudEngineAssignmentRule cloud = (CloudEngineAssignmentRule)rule;
				// Counts down over the datacenter's known engines in the manager's order, keeping
				// the first wanted ones and dropping the rest. A rule for 2 with 3 known keeps
				// two, drops one and launches none; a rule for 3 with 1 known keeps it and adds 2
				// launches; a disabled rule counts as 0 and drops them all.
				int wanted = cloud.getEnabled() ? cloud.getNumberEngines() : 0;
				for (EngineConfiguration e : known)
					if (e instanceof CloudEngineConfiguration && cloud.getDatacenter().equals(((CloudEngineConfiguration)e).getAccount().getDatacenter()))
						set(used, e, wanted-- > 0);
				_new_cloud += Math.max(0, wanted);
			}
		}
		_residual = new ArrayList<EngineConfiguration>(used);
	}

	private static void set(Set<EngineConfiguration> used, EngineConfiguration engine, boolean enabled)
	{
		if (enabled)
			used.add(engine);
		else
			used.remove(engine);
	}

	/** The known engines the test would use. */
	public List<EngineConfiguration> getResidualEngines()
	{
		return _residual;
	}

	/** Cloud engines that would be launched for the test. */
	public int getNewCloudEngines()
	{
		return _new_cloud;
	}

	public int getTotalEngines()
	{
		return _residual.size() + _new_cloud;
	}

	/** No engine would run the test, or a rule names an engine that isn't known. */
	public boolean isFurtherConfigurationRequired()
	{
		// Also true before the first configure, when no engines are counted.
		return _missing || getTotalEngines() == 0;
	}

	private List<EngineConfiguration> _residual = new ArrayList<EngineConfiguration>();
	private int _new_cloud;
	private boolean _missing;
}
