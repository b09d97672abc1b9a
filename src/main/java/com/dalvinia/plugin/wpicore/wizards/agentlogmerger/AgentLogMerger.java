package com.dalvinia.plugin.wpicore.wizards.agentlogmerger;

import com.dalvinia.agent.server.LogFileDescription;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.plugin.wpicore.utils.CoreThreadUtils;
import com.dalvinia.repository.Repository;
import com.dalvinia.repository.RepositoryManager;
import com.dalvinia.servers.RemoteAgentServerMonitorConfiguration;
import com.dalvinia.servers.ServerMonitorConfiguration;
import com.dalvinia.servers.ServerMonitorConfigurationListener;
import com.dalvinia.servers.ServerMonitorConfigurationManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.collections.ListObserver;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.ui.PlatformUI;

/**
 * Entry point for monitoring remote agents and retrieving log files deposited 
 * for merger back into the results file. 
 */
public class AgentLogMerger 
implements ServerMonitorConfigurationListener, ListObserver {

	private AgentLogMerger() {}


	/**
	 * Create the merger and subscribe it to configuration and repository list changes.
	 */
	public static void initialize() {
		// The merger is reachable only through the two listener registrations below.
		final AgentLogMerger picker = new AgentLogMerger();

		ServerMonitorConfigurationManager.INSTANCE.addListener(picker);

		RepositoryManager.getInstance().getRepositoryList().addObserver(picker);
	}


	private void openWizard() {
		// only one wizard at a time
		if (!_wizard_open.compareAndSet(false, true)) return;

		// The dialog is built on the UI thread, so it is posted asynchronously. The flag is
		// claimed before posting, so other callers return early until the runnable's finally
		// clears it.
		PlatformUI
			.getWorkbench()
				.getDisplay()
					.asyncExec(
		                        new Runnable() {
		                            @Override
		            				public void run() {
		                                try {
		    								final LogMergeWizard wizard
		    									= new LogMergeWizard(
		    											AgentLogMerger.this
		    										);
		                                    final WizardDialog dialog
		                                        = new WizardDialog(
		                                                PlatformUI
		        											.getWorkbench()
		                                                		.getActiveWorkbenchWindow()
		                                                			.getShell(),
		                                                wizard
		                                            );
		
		                                    // WizardDialog.open blocks until the wizard closes, so
		                                    // the flag stays set for the wizard's whole life.
		                                    dialog.open();
		                                } finally {
		                                    _wizard_open.set(false);
		                                }
		            				}
		                        }
		                    );
	}

	
	/**
	 * Records the collection of files found on the remote agent, opening
	 * the merging wizard if any of them were not already known.
	 */
	void processDiscoveredLogs(
		final RemoteAgentServerMonitorConfiguration config,
		final Collection<LogFileDescription> logs
	) {
		// An empty listing registers no sources and never opens the wizard.
		if (logs.isEmpty()) return;

		final Collection<AgentLogFileSource> found = new ArrayList<AgentLogFileSource>(logs.size());
		for (LogFileDescription lfd : logs)
			found.add(new AgentLogFileSource(config, lfd));

		// found is true only when at least one source was not already recorded, so rediscovering
		// the same files does not reopen the wizard.
		if (_sources.found(found)) {
			openWizard();
		}
	}

	
	/**
	 * Runs on repository list changes. It opens the wizard when an added or replaced repository
	 * holds a result whose test id matches an outstanding log.
	 */
	private void openWizardIfReferenceFound(final Collection<Repository> repos) {
		// nothing to do while the wizard is open or no logs are outstanding
		if (_wizard_open.get()) return;
		final Set<UUID> outstanding = _sources.getOutstandingTestIds();
		if (outstanding.isEmpty()) return;

		// do any of the given repositories refer to our sources?
		for (Repository repo : repos) {
			for (final LoadtestResult result : repo.getTestResultList()) {
				if (outstanding.contains(result.getTestId())) {
					openWizard();

					return;
				}
			}
		}
	}


	@Override
	public void elementsAdded(
		List list, 
		int start_index, 
		int num_added
	) {
		// The subList end is exclusive: a start of 3 with 2 added covers indices 3 and 4.
		openWizardIfReferenceFound(
			list.subList(start_index, start_index + num_added)
		);
	}


	//Unused Observer methods
	@Override
	public void elementRemoved(List list, Object element, int index)
		{}

	@Override
	public void elementsRemoved(List list)
		{}

	@Override
	public void elementsRemoved(List list, Collection c)
		{}

	@Override
	public void elementsRetained(List list, Collection c)
		{}

	@Override
	public void elementReplaced(List list, int index) {
		openWizardIfReferenceFound(
			list.subList(index, index + 1)
		);
	}
	
	
	@Override
	public void error(List list, String s, int type)
		{}


	@Override
	public void configurationAdded(ServerMonitorConfiguration smc)
		{}


	/**
	 * Notification that we should go and look for log files.
	 */
	@Override
	public void configurationStateChanged(ServerMonitorConfiguration smc) {
		// Disabled configurations are skipped. The retriever also stops retrying once its
		// configuration is disabled.
		if (!smc.isEnabled()) return;

		if (smc instanceof RemoteAgentServerMonitorConfiguration) {
			final RemoteAgentServerMonitorConfiguration config
				= (RemoteAgentServerMonitorConfiguration)smc;

			// Polling runs on its own thread, so agent communication and retry sleeps never block
			// the notifying caller.
			final Thread logpoller
				= new Thread(
						CoreThreadUtils.getWpiCoreThreadGroup(),
						new RemoteAgentLogRetriever(config, this),
						"Log file retriever for " + smc.getHost()
					);
			// A daemon thread, so a poller that is still retrying does not keep the JVM alive.
			logpoller.setDaemon(true);
			logpoller.setPriority(Thread.MIN_PRIORITY + 1);

			logpoller.start();
		}
	}


	@Override
	public void configurationRemoved(ServerMonitorConfiguration smc)
		{}


	/**
	 * Set while the wizard is open, to avoid reentrancy problems.
	 */
	final AtomicBoolean						_wizard_open = new AtomicBoolean(false);


	/**
	 * Identities of log files available from agents that we are interested in, and
	 * to which agents they belong.
	 */
	final SourceSet							_sources = new SourceSet();

}
