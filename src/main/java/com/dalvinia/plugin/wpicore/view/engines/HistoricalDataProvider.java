/*
 * Shows the engines of a stored load-test result, one row per engine definition. Each cell shows
 * that engine's last recorded value for the column's metric. All rows are checked and grayed, and
 * the view is made read-only.
 */
package com.dalvinia.plugin.wpicore.view.engines;

import com.dalvinia.datamodel.metrics.IMetricSet;
import com.dalvinia.datamodel.metrics.ISample;
import com.dalvinia.datamodel.metrics.MetricSetMap;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;
import com.dalvinia.datamodel.metrics.loadtest.EngineMetricSetDefinition;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.datamodel.metrics.renderers.PlainContext;

import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.ui.IEditorInput;

/**
 * Shows the engines of a stored load-test result, read-only, with the last value each engine
 * reported.
 */
class HistoricalDataProvider extends EngineDataProvider
{
	HistoricalDataProvider(LoadtestResult result)
	{
		super(result);
	}

	@Override
	public Object[] getElements()
	{
		return _result.getDefinition().getEngineDefinition().getEngineList().toArray();
	}

	@Override
	public String getText(Object element, int column)
	{
		EngineMetricSetDefinition def = (EngineMetricSetDefinition)element;
		// The name column always shows the definition's name, whatever COLUMN_METRICS contains.
		if (column == EngineTableProvider.COLUMN_NAME)
			return def.getName();
		// Columns outside the array, or mapped to null, show NA.
		if (column < 0 || column >= COLUMN_METRICS.length || COLUMN_METRICS[column] == null)
			return EngineTableProvider.NA;
		PredefinedMetricDefinition metric = COLUMN_METRICS[column];
		IMetricSet set = _result.getMetricSetMap().getSet(def.getSetId());
		// The text comes from the last sample of the engine's own metric set. If the engine has no
		// set, there is no sample and NA is shown.
		ISample last = (set != null) ? set.getLastSample() : null;
		// A metric the engine does not record gives an index of -1, which also shows NA.
		int index = def.findDefinitionIndex(metric);
		if (last == null || index < 0)
			return EngineTableProvider.NA;
		// For example, column 3 maps to ENGINE_USERS. The value at that metric's index in the last
		// sample is rendered in plain form.
		return metric.getRenderer().render(last.getMetric(index), PlainContext.INSTANCE);
	}

	@Override
	public MetricSetMap getMetricSetMap()
	{
		return _result.getMetricSetMap();
	}

	@Override
	public int lookupActivityIndex(Object element)
	{
		// The chart colour follows the engine's position in the stored list. Anything not in the
		// list gives -1.
		return _result.getDefinition().getEngineDefinition().getEngineList().indexOf(element);
	}

	@Override
	public boolean isEngineEnabled(Object element)
	{
		// In a stored result every engine counts as enabled.
		return true;
	}

	@Override
	public String getNameTooltip(Object element)
	{
		return ((EngineMetricSetDefinition)element).getName();
	}

	@Override
	public IEditorInput getDiagnosticLog(Object element)
	{
		// a stored result keeps no engine logs
		return null;
	}

	@Override
	public void attachTo(EngineTable table)
	{
		super.attachTo(table);
		CheckboxTableViewer viewer = table.getViewer();
		// Graying every row makes EngineTable.changeEnabledState undo each click, so no engine can
		// be switched.
		viewer.setAllChecked(true);
		viewer.setAllGrayed(true);
		// The view is told that changes are not allowed.
		table._view.setModifiable(false, true);
	}

	/** The metric of each table column, by the column indexes of {@link EngineTableProvider}. */
	private static final PredefinedMetricDefinition[] COLUMN_METRICS = {
		null,
		PredefinedMetricDefinition.ENGINE_STATUS,
		null,
		PredefinedMetricDefinition.ENGINE_USERS,
		PredefinedMetricDefinition.ENGINE_TOTAL_CAP,
		PredefinedMetricDefinition.CPU_PCT,
		PredefinedMetricDefinition.VM_MEMORY_PCT,
		PredefinedMetricDefinition.MEMORY_PCT,
		PredefinedMetricDefinition.DISK_PCT_IOTIME,
	};
}
