package com.dalvinia.plugin.wpicore.wizards.agentlogmerger;

import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.plugin.wpicore.selections.ResultsSelection;
import com.dalvinia.repository.Repository;
import com.dalvinia.repository.RepositoryManager;
import com.dalvinia.servers.RemoteAgentServerMonitorConfiguration;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Collects the log files identified by remote agents as needing to be merged into
 * the results file.  Collects associating identities and information on file
 * locations.
 */
class SourceSet {

	SourceSet() {
		// Poller threads add sources while the UI thread reads and removes them. Iterating the set
		// still needs an explicit lock on it.
		_sources = Collections.synchronizedSet(new HashSet<AgentLogFileSource>());
	}


	/**
	 * The identities of log files not either marked for processing or already noted
	 * (by the user) to ignore.
	 */
	private final Set<AgentLogFileSource>			_sources;


	/**
	 * Generates a snapshot list of tests for which logs have been located.
	 */
	public Set<UUID> getOutstandingTestIds() {
		final Set<UUID> ids;

		// Iteration must hold the set's lock. The copy lets callers use the ids without holding
		// it.
		synchronized (_sources) {
			ids = new HashSet<UUID>(_sources.size());

			for (AgentLogFileSource source : _sources)
				ids.add(source._description.getTestId());
		}

		return ids;
	}


	/**
	 * Snapshot of available log/repo combinations pairings on which a merging
	 * operation could be performed.  Does not include repositories for which
	 * there is no matching log registered.
	 */
	@SuppressWarnings("synthetic-access")
	public Collection<MergableLog> getAvailableMergeOperations() {
		// This check is made outside the lock. A source added just after it appears in the next
		// snapshot.
		if (_sources.isEmpty()) return Collections.emptySet();

		final Map<UUID, MergableLog> results = new HashMap<UUID, MergableLog>();

		synchronized (_sources) {
			for (final AgentLogFileSource source : _sources) {
				// Groups sources by test id, so three agents' logs for the same test become one
				// MergableLog with three sources.
				MergableLog log = results.get(source._description._test_id);
				if (log == null) {
					log = new MergableLog(this);
					results.put(source._description._test_id, log);
				}

				log._sources.add(source);
			}
		}

		/*
		 * Match logs to repositories by the test id recorded in each result,
		 * working on a copy of the repository list.
		 */
		for (final Repository repo : new ArrayList<Repository>(RepositoryManager.getInstance().getRepositoryList())) {
			for (final LoadtestResult testresult : repo.getTestResultList()) {
				final MergableLog log = results.get(testresult.getTestId());

				if (log != null) {
					log._results.add(new ResultsSelection(testresult, repo, null));
				}
			}
		}

		return results.values();
	}


	/**
	 * Notes one or more new sources of test result data residing on remote agents.
	 * @return Whether any of the sources were new.
	 */
	public boolean found(final Collection<AgentLogFileSource> found) {
		// addAll is true if at least one element was not already present. Duplicates are dropped
		// according to equals on configuration and description.
		return _sources.addAll(found);
	}


	/**
	 * Removes all sources that belong to the indicated configuration.
	 */
	public void removeAllSources(final RemoteAgentServerMonitorConfiguration config) {
		// The lock is held while iterating, so removal through the iterator cannot race other
		// threads.
		synchronized (_sources) {
			final Iterator<AgentLogFileSource> iter = _sources.iterator();
			while (iter.hasNext()) {
				if (iter.next()._configuration.equals(config)) {
					iter.remove();
				}
			}
		}
	}


	/**
	 * Notes that the indicated sources no longer require user attention.
	 */
	public void ignore(final Collection<AgentLogFileSource> processed) {
		_sources.removeAll(processed);
	}

	
	/**
	 * Notes that the indicated source no longer requires user attention.
	 */
	@SuppressWarnings("synthetic-access")
	public void ignore(final AgentLogFileSource processed) {
		_sources.remove(processed);
	}

}
