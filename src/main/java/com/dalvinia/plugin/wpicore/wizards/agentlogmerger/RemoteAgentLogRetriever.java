/*
 * Polls one remote agent for available log files and hands them to the merger once, then ends. A
 * checked failure is logged and retried every RETRY_DELAY milliseconds for as long as the
 * configuration stays enabled.
 */
package com.dalvinia.plugin.wpicore.wizards.agentlogmerger;

import com.webperfcenter.util.Debug;
import com.dalvinia.agent.ServerMonitorAgent;
import com.dalvinia.agent.server.IServerMonitorAgent;
import com.dalvinia.agent.server.LogFileDescription;
import com.dalvinia.servers.RemoteAgentServerMonitorConfiguration;

import java.util.Collection;

/**
 * Monitors a particular server for test logs.
 */
public class RemoteAgentLogRetriever implements Runnable {

	RemoteAgentLogRetriever(
		final RemoteAgentServerMonitorConfiguration config,
		final AgentLogMerger am
	) {
		// The non-short-circuit `|` evaluates both operands, so a null in either argument throws.
		if (config == null | am == null)
			throw new NullPointerException();

		_config = config;
		_merger = am;
	}


	private final RemoteAgentServerMonitorConfiguration				_config;

	private final AgentLogMerger									_merger;


	@Override
	public void run() {
		// The enabled flag is checked before each attempt, so disabling the configuration stops
		// further retries.
		while (_config.isEnabled()) {
			try {
				final IServerMonitorAgent agent
					= ServerMonitorAgent.getMonitorAgent(_config);
				final Collection<LogFileDescription> logs
					= agent.getAvailableLogs();

				_merger.processDiscoveredLogs(_config, logs);

				// One successful poll ends the thread, and later discoveries need a new retriever.
				return;
			} catch (final RuntimeException re) {
				// Runtime exceptions are rethrown, ending the thread instead of retrying.
				throw re;
			} catch (final Exception ex) {
				Debug.log.out("AgentLogMerger: unable to communicate with agent for existing log files", ex); //$NON-NLS-1$

				pauseForRetryDelay();
			}
		}
	}

	private void pauseForRetryDelay() {
		try {
			// An interruption is only logged, and the loop then retries at once if the
			// configuration is still enabled.
			Thread.sleep(RETRY_DELAY);
		} catch (final InterruptedException ie) {
			Debug.log.out(
				"AgentLogMerger: interrupted while retrying log poll for agent " + _config.getHost(), //$NON-NLS-1$
				ie
			);
		}
	}


	private final static int										RETRY_DELAY
																		= 4000; // 4 seconds

}
