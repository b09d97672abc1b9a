package com.dalvinia.plugin.wpicore.wizards.agentlogmerger;

import com.dalvinia.agent.server.LogFileDescription;
import com.dalvinia.servers.RemoteAgentServerMonitorConfiguration;

/**
 * Identity of a log file in existence on a remote agent.
 */
class AgentLogFileSource {

	AgentLogFileSource(
		final RemoteAgentServerMonitorConfiguration config,
		final LogFileDescription lfd
	) {
		// Both fields are used by equals and hashCode, so nulls are rejected here. The
		// non-short-circuit | evaluates both checks.
		if (config == null | lfd == null) {
			throw new NullPointerException();
		}

		_configuration = config;
		_description = lfd;
	}

	/**
	 * The configuration of the server from which the log file was retrieved.
	 */
	public final RemoteAgentServerMonitorConfiguration _configuration;

	/**
	 * Description data for the log file.
	 */
	public final LogFileDescription _description;


	@Override
	public boolean equals(final Object o) {
		if (o == this) return true;

		if (!(o instanceof AgentLogFileSource)) return false;

		final AgentLogFileSource that = (AgentLogFileSource)o;

		return _configuration.equals(that._configuration)
			&& _description.equals(that._description);
	}


	@Override
	public int hashCode() {
		// XOR of the class hash with the two field hashes stays consistent with equals, which
		// compares the same two fields.
		return AgentLogFileSource.class.hashCode()
			^ _configuration.hashCode()
			^ _description.hashCode();
	}

}
