/*
 * Log storage whose files are downloaded from the agent's application control.
 */
package com.dalvinia.plugin.wpicore.view.servers;

import com.dalvinia.agent.RemoteAgentConfiguration;
import com.dalvinia.plugin.wpicore.view.engines.LiveEngineLogStorage;

/**
 * The diagnostic log of a connected monitoring agent, fetched from the agent when it is read.
 */
class LiveAgentLogStorage extends LiveEngineLogStorage
{
	LiveAgentLogStorage(String name, RemoteAgentConfiguration agent)
	{
		// The lambda fetches each requested file from the agent at the time it is read.
		super(name, file -> agent.getApplicationControl().downloadFile(file));
	}
}
