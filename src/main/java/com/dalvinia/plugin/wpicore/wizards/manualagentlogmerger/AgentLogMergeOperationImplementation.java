/*
 * Undoable operation that adds a server metric definition built from a parsed agent log to a load
 * test result, optionally in place of an existing definition. execute() creates the definition
 * through the parser and merges the log data. undo() and redo() then swap the new definition and
 * the replaced one, together with their metric sets. Each change to the result's definitions and
 * sets happens under the metric storage modification lock. Sets removed by one step are kept in
 * fields so the opposite step can restore them, which means undo and redo must alternate after
 * execute.
 */
package com.dalvinia.plugin.wpicore.wizards.manualagentlogmerger;

import com.webperfcenter.util.Debug;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.agent.server.AgentLogParser;
import com.dalvinia.datamodel.metrics.IMetricSet;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.datamodel.metrics.loadtest.ServerMetricDefinition;
import com.dalvinia.datamodel.metrics.operation.MetricStorageService;
import com.dalvinia.monitoring.PredefinedCounterDescriptor;

import java.io.IOException;
import java.util.Set;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.AbstractOperation;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class AgentLogMergeOperationImplementation extends AbstractOperation {

	private final AgentLogParser _parser;
	private final LoadtestResult _results;
	private final ServerMetricDefinition _old_definition;
	private final String _new_def_name;
	/**
	 * Sets removed with the replaced definition; filled by execute and redo, restored and cleared
	 * by undo.
	 */
	private Set<IMetricSet> _old_metrics;
	/**
	 * Sets removed by undo, kept so that redo can restore them; cleared by redo.
	 */
	private Set<IMetricSet> _undone_metrics;
	/**
	 * When false, execute keeps only the license-independent counters of the new definition.
	 */
	private final boolean _advanced_mode;

	/**
	 * Creates the operation in advanced mode, which keeps all of the merged counters.
	 */
	public AgentLogMergeOperationImplementation(AgentLogParser parser, LoadtestResult result, ServerMetricDefinition olddef, String newname)
	{
		this(parser, result, olddef, newname, true);
	}

	public AgentLogMergeOperationImplementation(AgentLogParser parser, LoadtestResult result, ServerMetricDefinition olddef, String newname, boolean advanced_mode)
	{
		super("(Import_Server_Monitor_Log){Missing Text Resource}");
		_parser = parser;
		_results = result;
		_old_definition = olddef;
		_new_def_name = newname;
		_advanced_mode = advanced_mode;
	}

	public boolean replacesExisting()
	{
		// True when the merge replaces an existing server definition rather than adding a new one.
		return _old_definition != null;
	}

	@Override
	public IStatus execute(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
		if(monitor != null)
		{
			monitor.beginTask(TextFactory.getText("AgentLogMergeOperation.execute"), IProgressMonitor.UNKNOWN);
		}
		
		int setid;
		synchronized(MetricStorageService.getModificationLock())
		{

			if(_old_definition != null)
			{
				// Reuses the replaced definition's set id, so the new definition takes its slot;
				// otherwise the next free id is used.
				setid = _old_definition.getSetId();
				_results.getDefinition().getServerDefinition().removeSetDefinition(_old_definition);
				_old_metrics = _results.getMetricSetMap().removeSets(_old_definition);

			}
			else
			{
				setid = _results.getDefinition().getNextSetID();
			}

			// The parser's definition is created inside the lock. The slower merge below runs
			// outside it.
			_parser.createDefinition(_new_def_name, setid);
		}

		try
		{
			_parser.mergeManualTestResults();
		}
		catch(IOException ex)
		{
			Debug.log.out("AgentLogMergeOperation.execute", ex);
			// Returns an error status to the caller instead of throwing ExecutionException.
			return new Status(IStatus.ERROR, "com.dalvinia.wpicore", ex.getLocalizedMessage(), ex);
		}
		finally
		{
			// In finally so the monitor is ended on both the success path and the error path.
			if(monitor != null)
			{
				monitor.done();
			}
		}

		if(!_advanced_mode)
		{
			//Remove all but license independent counters, as if import wizard
			MetricSetDefinition new_metric_set_definition = _results.getDefinition().getServerDefinition().findDefinition(setid);
			IMetricSet metric_set = _results.getMetricSetMap().getSet(new_metric_set_definition.getSetId());
			new_metric_set_definition.removeDefinitionsExcept(PredefinedCounterDescriptor.LICENSE_INDEPENDENT_COUNTERS, metric_set);
		}

		return Status.OK_STATUS;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.core.commands.operations.IUndoableOperation#redo(org.eclipse.core.runtime.IProgressMonitor, org.eclipse.core.runtime.IAdaptable)
	 */
	@Override
	public IStatus redo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
		if(monitor != null)
		{
			monitor.beginTask(TextFactory.getText("AgentLogMergeOperation.redo"), IProgressMonitor.UNKNOWN);
		}
		
		// The same definition object that execute created, so redo re-adds the instance that undo
		// removed.
		ServerMetricDefinition readd = _parser.getDefinition();

		synchronized(MetricStorageService.getModificationLock())
		{
			if(_old_definition != null)
			{
				_old_metrics = _results.getMetricSetMap().removeSets(_old_definition);
				_results.getDefinition().getServerDefinition().removeSetDefinition(_old_definition);
			}

			// Restores the sets saved by undo.
			_results.getMetricSetMap().restoreSets(_undone_metrics);
			_results.getDefinition().getServerDefinition().getServerMetricDefinitions().add(readd);
			_undone_metrics = null;
		}

		if(monitor != null)
		{
			monitor.done();
		}

		return Status.OK_STATUS;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.core.commands.operations.IUndoableOperation#undo(org.eclipse.core.runtime.IProgressMonitor, org.eclipse.core.runtime.IAdaptable)
	 */
	@Override
	public IStatus undo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
		if(monitor != null)
		{
			monitor.beginTask(TextFactory.getText("AgentLogMergeOperation.undo"), IProgressMonitor.UNKNOWN);
		}
		
		ServerMetricDefinition addeddef = _parser.getDefinition();

		synchronized(MetricStorageService.getModificationLock())
		{
			// Removes the added definition's sets and keeps them so that redo can restore them.
			_undone_metrics = _results.getMetricSetMap().removeSets(addeddef);
			_results.getDefinition().getServerDefinition().removeSetDefinition(addeddef);
			if(_old_definition != null)
			{
				// Puts the replaced definition and its sets back, and the old set list is cleared.
				_results.getMetricSetMap().restoreSets(_old_metrics);
				_results.getDefinition().getServerDefinition().getServerMetricDefinitions().add(_old_definition);
				_old_metrics = null;
			}
		}

		if(monitor != null)
		{
			monitor.done();
		}

		return Status.OK_STATUS;		
	}

	/**
	 * @return the name of the server added to the load test, if successful
	 */
	public String getServerName()
	{
		return _new_def_name;
	}
}
