/*
 * Connects an engines-view button to AgentUpgrader. The upgrader decides whether the selection
 * qualifies and runs the upgrade with the button's shell. It gets the selected engines from the
 * table through an AgentSelectionProvider.
 */
package com.dalvinia.plugin.wpicore.view.engines;

import com.dalvinia.agent.RemoteAgentConfiguration;
import com.dalvinia.plugin.wpicore.upgrade.AgentUpgrader;

import java.util.Collection;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;

/** Upgrades the software of the selected engines that can be upgraded remotely. */
class EngineUpgradeOption extends EngineSelectionHelper
{
	EngineUpgradeOption(Button button, EngineTable table)
	{
		super(button, table);
	}

	@Override
	protected boolean canOperateOnSelection()
	{
		return _upgrader.canOperateOnSelection();
	}

	@Override
	public void widgetSelected(SelectionEvent evt)
	{
		_upgrader.run(_button.getShell());
	}

	private final AgentUpgrader _upgrader = new AgentUpgrader(new AgentUpgrader.AgentSelectionProvider()
	{
		@SuppressWarnings("unchecked")
		public Collection<? super RemoteAgentConfiguration> getRemoteAgents()
		{
			// The selected rows are passed to the upgrader as an unchecked cast of the list.
			return (Collection<? super RemoteAgentConfiguration>)getSelection().toList();
		}
	});
}
