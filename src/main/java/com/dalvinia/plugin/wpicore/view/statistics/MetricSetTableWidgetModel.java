/*
 * Maps the samples of one metric set to table rows and a chosen list of metrics to columns, for a
 * table manager that calls back for elements, cell text and editing. setMetrics must run before
 * any column or cell is asked for. It rebuilds two parallel lists: the metrics shown, and each
 * one's index within the set definition. getText reads a sample's value by that index and renders
 * it as plain text. Every editing and styling callback does nothing or returns null or false, so
 * the table stays read-only.
 */
package com.dalvinia.plugin.wpicore.view.statistics;

import com.dalvinia.datamodel.metrics.IMetricSet;
import com.dalvinia.datamodel.metrics.ISample;
import com.dalvinia.datamodel.metrics.MetricDefinition;
import com.dalvinia.datamodel.metrics.MetricRenderingContext;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;
import com.dalvinia.datamodel.metrics.renderers.PlainContext;
import com.dalvinia.swt.ComboData;
import com.dalvinia.swt.table.TableManagerListener;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

/**
 * The samples of a metric set as the rows of a read-only table: the elapsed time, then each chosen
 * metric the set holds.
 */
class MetricSetTableWidgetModel implements TableManagerListener
{
	/**
	 * @param metrics The metrics to show, in order; <code>null</code> shows every metric of the set.
	 */
	void setMetrics(MetricSetDefinition set_def, IMetricSet set, MetricDefinition[] metrics)
	{
		_set = set;
		// Both lists are cleared together so a second call never leaves columns from the previous
		// set behind.
		_metrics.clear();
		_indices.clear();
		// Elapsed time is added first, so it is column 0 whenever the set definition holds it; the
		// loop below skips it so it never appears twice.
		addColumn(set_def, PredefinedMetricDefinition.ELAPSED_TIME);
		// With metrics null, every definition of the set is offered in the set's order; a metric
		// given but not found in the set is dropped by addColumn rather than left as an empty
		// column.
		List<? extends MetricDefinition> wanted = metrics != null ? java.util.Arrays.asList(metrics) : set_def.getDefinitionList();
		for (MetricDefinition metric : wanted)
			if (!metric.equals(PredefinedMetricDefinition.ELAPSED_TIME))
				addColumn(set_def, metric);
	}

	/**
	 * Adds the metric and its position in set_def together, keeping _metrics and _indices the same
	 * length and aligned by column; a negative index adds nothing, so column numbers stay
	 * contiguous.
	 */
	private void addColumn(MetricSetDefinition set_def, MetricDefinition metric)
	{
		int index = set_def.findDefinitionIndex(metric);
		if (index >= 0)
		{
			_metrics.add(metric);
			_indices.add(index);
		}
	}

	int getNumberColumns()
	{
		return _metrics.size();
	}

	String getColumnTitle(int column, MetricRenderingContext context)
	{
		return _metrics.get(column).getName();
	}

	String getColumnDescription(int column, MetricRenderingContext context)
	{
		return _metrics.get(column).getDescription();
	}

	/** The width of a column, in characters. */
	int getPreferredWidth(int column)
	{
		// Never narrower than 10; a 12-character name gives 14, two characters wider than the
		// name.
		return Math.max(10, _metrics.get(column).getName().length() + 2);
	}

	public Object[] getElements()
	{
		// Empty until setMetrics has been given a non-null set; otherwise one row per sample the
		// set holds at the time of the call.
		return _set == null ? new Object[0] : _set.getSamples().toArray();
	}

	public String getText(Object item, int column)
	{
		// The column's position in the set definition, not the column number, selects the sample's
		// value: if elapsed time is at 0 and a chosen metric at 5, column 1 reads value 5.
		Object value = ((ISample)item).getMetric(_indices.get(column));
		return _metrics.get(column).getRenderer().render(value, PlainContext.INSTANCE);
	}

	public Image getImage(Object item, int column)
	{
		return null;
	}

	public RGB getForeground(Object item, int column)
	{
		return null;
	}

	public RGB getBackground(Object item, int column)
	{
		return null;
	}

	public String getTooltip(Object item, int column)
	{
		return null;
	}

	public void initializeItem(Object item)
	{
	}

	/**
	 * Returning null means the table has no blank row for adding entries.
	 */
	public Object getEmptyRowItem()
	{
		return null;
	}

	public boolean isEditable(Object item, int column)
	{
		return false;
	}

	public ComboData getComboItems(int column, int row)
	{
		return null;
	}

	public Listener getColumnListener(int column)
	{
		return null;
	}

	public void handleEvent(Event event)
	{
	}

	public void columnSelected(int column)
	{
	}

	public void columnModified(String text, Object item, int column)
	{
	}

	public void textModified(Object item, int row, int column, String text)
	{
	}

	public void keyPressed(KeyEvent e, int row, int column, String text)
	{
	}

	public void keyReleased(KeyEvent e, int row, int column, String text)
	{
	}

	public void editStarted()
	{
	}

	public void editCompleted()
	{
	}

	/**
	 * Nothing can be edited, so there is never input that could block a save.
	 */
	public boolean validToSave()
	{
		return true;
	}

	/**
	 * The set whose samples are the rows; null until setMetrics gives one.
	 */
	private IMetricSet _set;
	private final List<MetricDefinition> _metrics = new ArrayList<MetricDefinition>();
	/**
	 * Index of each column's metric within the set definition, parallel to _metrics.
	 */
	private final List<Integer> _indices = new ArrayList<Integer>();
}
