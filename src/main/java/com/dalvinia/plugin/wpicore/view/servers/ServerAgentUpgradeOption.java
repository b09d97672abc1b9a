/*
 * Button action for upgrading agents: the AgentUpgrader decides whether the button is enabled and
 * runs the upgrade, reading the table's current selection through the provider it is given.
 */
package com.dalvinia.plugin.wpicore.view.servers;

import com.dalvinia.agent.RemoteAgentConfiguration;
import com.dalvinia.plugin.wpicore.upgrade.AgentUpgrader;

import java.util.Collection;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;

/** Upgrades the software of the selected monitoring agents. */
class ServerAgentUpgradeOption extends ServerSelectionHelper
{
	ServerAgentUpgradeOption(Button button, ServerTable table)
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

	/**
	 * The provider reads the selection on every call, so the upgrader sees the table as it is at
	 * that moment.
	 */
	private final AgentUpgrader _upgrader = new AgentUpgrader(new AgentUpgrader.AgentSelectionProvider()
	{
		@SuppressWarnings("unchecked")
		public Collection<? super RemoteAgentConfiguration> getRemoteAgents()
		{
			// Unchecked cast: the selection's elements are passed on as they are.
			return (Collection<? super RemoteAgentConfiguration>)getSelection().toList();
		}
	});
}
