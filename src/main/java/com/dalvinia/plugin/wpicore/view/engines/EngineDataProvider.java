/*
 * The base class for the engine table's data sources. Subclasses supply the rows, cell texts,
 * chart data, enabled state, tooltips and logs. EngineTable uses attachTo to load the rows,
 * destroy when the table stops showing the provider, and resetScheduled before replacing it.
 * Engine removal is off unless a subclass allows it.
 */
package com.dalvinia.plugin.wpicore.view.engines;

import com.webperfcenter.trainer.controller.engines.EngineConfiguration;
import com.dalvinia.datamodel.metrics.MetricSetMap;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;

import org.eclipse.ui.IEditorInput;

/**
 * Supplies the rows, cell texts, chart data and logs of the engine table for one source: the live
 * engines (configured or in a running test) or the engines of a stored result.
 */
abstract class EngineDataProvider
{
	/**
	 * @param result The test whose engines are shown. Cannot be <code>null</code>.
	 */
	EngineDataProvider(LoadtestResult result)
	{
		// The result is only stored here. Subclasses read from it to build their rows and values.
		_result = result;
	}

	/** The table rows. */
	public abstract Object[] getElements();

	public abstract String getText(Object element, int column);

	/** The samples the charts draw. */
	public abstract MetricSetMap getMetricSetMap();

	/** The element's chart colour index, or -1 for none. */
	public abstract int lookupActivityIndex(Object element);

	public abstract boolean isEngineEnabled(Object element);

	public abstract String getNameTooltip(Object element);

	/** The element's log as editor input, or <code>null</code> when it has none. */
	public abstract IEditorInput getDiagnosticLog(Object element);

	public boolean allowEngineRemoval()
	{
		// Returning false makes EngineTable.removeSelectedEngines do nothing for this provider.
		return false;
	}

	/** Removes the engines; only called when {@link #allowEngineRemoval()} is true. */
	public void removeEngine(EnginesView view, EngineConfiguration[] engines)
	{
	}

	/** Fills the table with this provider's rows. */
	public void attachTo(EngineTable table)
	{
		// This only sets the rows. Subclasses override it to also set check states, gray rows and
		// change how editable the view is.
		table._table_manager.setInput(getElements());
	}

	/** Called when the table stops showing this provider. */
	public void destroy(EngineTable table)
	{
	}

	/** Called before this provider is replaced: releases its listeners. */
	public void resetScheduled()
	{
	}

	/** The test whose engines are shown. */
	final LoadtestResult _result;
}
