/*
 * Groups, for one test id, the agent log file sources and the repository results carrying that id,
 * as assembled by SourceSet. merge downloads each source once, parses it into every matching
 * result, and deletes it on the agent. It then drops the source from this log and from the parent
 * SourceSet. The remaining methods build the name and the human-readable text shown for the log.
 */
package com.dalvinia.plugin.wpicore.wizards.agentlogmerger;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.agent.IAgentApplication;
import com.dalvinia.agent.server.AgentLogParser;
import com.dalvinia.datamodel.metrics.loadtest.ServerMetricDefinition;
import com.dalvinia.filing.SerializableFile;
import com.dalvinia.plugin.wpicore.selections.ResultsSelection;
import com.dalvinia.util.StringUtils;

import java.io.IOException;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Identifies a test that has results on an agent waiting to be merged, with zero or 
 * more matching test results sitting in repositories.
 */
public class MergableLog {

	/**
	 * The parent is kept so that each source merged successfully can be removed from its
	 * outstanding set.
	 */
	MergableLog(final SourceSet ss) {
		_parent = ss;
		_results = new ArrayList<ResultsSelection>(2);
		_sources = new HashSet<AgentLogFileSource>();
	}


	/**
	 * The identity of all of the test results relevant to this log.
	 */
	public final Collection<ResultsSelection>			_results;

	/**
	 * The agents that have log files pending merging.
	 */
	public final Set<AgentLogFileSource>				_sources;

	/**
	 * The parent of this log..
	 */
	private final SourceSet								_parent;

	
	/**
	 * The name of the test that ran.
	 */
	public String getName() {
		// A result's name is preferred. Otherwise the first source's test name is used, which
		// works because SourceSet only creates a log when adding a source to it.
		if (!_results.isEmpty()) {
			final ResultsSelection rs = _results.iterator().next();

			return rs.getResult().getName();
		} else {
			AgentLogFileSource source = _sources.iterator().next();

			return source._description.getTestName();
		}
	}


	/**
	 * Whether there's any results to merge the log with.
	 */
	public boolean isMergable() {
		return !_results.isEmpty();
	}


	public void merge(final IProgressMonitor monitor) throws IOException, RemoteException, NotBoundException {
		// Callers must check isMergable first, because a log with no matching result has nowhere
		// to be parsed into.
		if (!isMergable())
			throw new UnsupportedOperationException();
		
		// An explicit iterator lets each merged source be removed during the loop. If a later
		// source fails, the earlier ones are already gone, so a retry handles only the rest.
		final Iterator<AgentLogFileSource> iter = _sources.iterator();
		while (iter.hasNext()) {
			final AgentLogFileSource source = iter.next();

			monitor.subTask(source._configuration.getHost()); 

			final IAgentApplication app
				= source._configuration.getApplicationControl();

			// The file is downloaded once per source and parsed into each matching result.
			final SerializableFile download
				= app.downloadFile(
					source._description.getRemoteFileLocation()
				);

			try {
				for (
					ResultsSelection rs : _results
				) {
					final AgentLogParser parser
						= new AgentLogParser(
							download.getFile(),
							rs.getResult()
						);
	
					parser.parse();
				}

				// The remote file is deleted only after every result has parsed it without an
				// exception.
				app
					.deleteFiles(
						Collections.singleton(
							source._description.getRemoteFileLocation()
						)
					);

				monitor.worked(1); 
			} catch (final IOException ex) {
				// An exception that has a message propagates unchanged. One without a message is
				// replaced by a localized message naming its class, with the original kept as the
				// cause, so the wizard's error text is never built from null.
				if (ex.getLocalizedMessage() != null) throw ex;

				final IOException rethrow
					= new IOException(
						TextFactory
							.getText(
								"MergableLog.err_file_read", //$NON-NLS-1$
								new Object[] {ex.getClass().getSimpleName()}
							)
					);

				rethrow.initCause(ex);

				throw rethrow;
			} finally {
				// The temporary download is cleaned up whether parsing succeeded or failed.
				download.cleanupTemporaryFiles();
			}

			// Only reached on success, because exceptions leave the loop before this point.
			iter.remove();
			_parent.ignore(source);
		}
	}


	private String getAgents() {
		final List<String> agents = new ArrayList<String>(_sources.size());

		for (AgentLogFileSource source : _sources)
			agents.add(source._configuration.getHost());

		return StringUtils.formatForHumans(agents);
	}


	private String getRepos() {
		final List<String> repos = new ArrayList<String>(_results.size());

		for (ResultsSelection rs : _results)
			repos.add(rs.getRepository().getFilePath());

		return StringUtils.formatForHumans(repos);
	}


	/**
	 * Produces the name of the agent(s) for which there will be additional logs pending once
	 * this operation completes.
	 */
	private Set<String> getRemainingAgents() {
		// A TreeSet keeps the names sorted and without duplicates.
		final Set<String> agents = new TreeSet<String>();

		for (final ResultsSelection results : _results) {
			METRICS:
			for (final ServerMetricDefinition def : results.getResult().getDefinition().getServerDefinition().getServerMetricDefinitions()) {	
				if (!def.hasMergePending()) continue;
	
				for (final AgentLogFileSource source : _sources) {
					if (source._description.getControllerMetricSetId() == def.getSetId()) {
						continue METRICS;
					}
				}
	
				agents.add(def.getName());
			}
		}

		return agents;
	}


	/**
	 * The text is the agents line, then either the no-repository text, or the repository list
	 * followed, when some are left, by the agents still pending.
	 */
	public String getDescriptiveMessage(final String linesep) {
		final StringBuilder builder = new StringBuilder(2048);

		builder.append(
			TextFactory
				.getText(
					"MergableLog.agent_results", //$NON-NLS-1$
					new Object[] {getAgents()}
				)
		).append(linesep);

		if (!isMergable()) {
			builder.append(TextFactory.getText("MergableLog.no_repo")); //$NON-NLS-1$
		} else {
			builder.append(
				TextFactory
					.getText(
						"MergableLog.has_repo", //$NON-NLS-1$
						new Object[] { getRepos() }
					)
			);

			final Set<String> remaining_agents = getRemainingAgents();
			if (!remaining_agents.isEmpty()) {
				builder.append(linesep)
					.append(
						TextFactory
							.getText(
								"MergableLog.remaining_agents", //$NON-NLS-1$
								new Object[] {StringUtils.formatForHumans(remaining_agents)}
							)
					);
			}
		}

		return builder.toString();
	}


	@Override
	public String toString() {
		return getName();
	}

}
