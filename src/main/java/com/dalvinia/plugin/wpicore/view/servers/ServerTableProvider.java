/*
 * Data source for the server table. attachTo installs a check-state listener. For a modifiable
 * provider, the listener hands each tick to processEnableChangeRequest; otherwise it reverts the
 * tick at once. detachFrom removes the listener, and completeDetachment follows once the next
 * provider is shown. Subclasses supply the rows, cell text, tooltips, enabled state, colour ids,
 * metrics and logs.
 */
package com.dalvinia.plugin.wpicore.view.servers;

import com.dalvinia.datamodel.metrics.MetricSetMap;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.ICellModifier;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.ui.IEditorInput;

/**
 * Supplies the rows and cell values of the {@link ServerTable} for one source: the configured or
 * running monitors, or the servers of a stored result. Ticking a row asks the provider to enable
 * or disable it.
 */
abstract class ServerTableProvider
{
	/**
	 * @param result The test whose servers are shown.
	 */
	ServerTableProvider(LoadtestResult result)
	{
		_result = result;
	}

	public abstract Object[] getElements();

	public abstract String getText(Object item, int columnIndex);

	public abstract String getTooltip(Object item, int columnIndex);

	public abstract boolean isElementEnabled(Object element);

	/** The element's chart colour index, or -1 for none. */
	public abstract int lookupActivityId(Object element);

	/** The samples the charts draw. */
	public abstract MetricSetMap getMetricSetMap();

	/** Whether the statistic columns are shown. */
	public abstract boolean areStatisticsVisible();

	/** Whether rows may be enabled, disabled, added or removed. */
	public abstract boolean isModifiable();

	/** The element's log as editor input, or <code>null</code> when it has none. */
	public abstract IEditorInput getDiagnosticLog(Object element);

	public ICellModifier getCellModifier(ServerTable table)
	{
		return null;
	}

	public CellEditor[] getCellEditors(ServerTable table)
	{
		// One null entry per column, so by default no cell has an editor.
		return new CellEditor[ServerTable.COLUMN_PROPERTIES.length];
	}

	/** Starts passing the table's tick changes to {@link #processEnableChangeRequest}. */
	public void attachTo(final ServerTable table)
	{
		_check_listener = new ICheckStateListener()
		{
			public void checkStateChanged(CheckStateChangedEvent event)
			{
				// A read-only provider flips the box straight back, so a fresh tick becomes
				// unchecked again.
				if (isModifiable())
					processEnableChangeRequest(table, event.getElement(), event.getChecked());
				else
					table.getViewer().setChecked(event.getElement(), !event.getChecked());
			}
		};
		table.getViewer().addCheckStateListener(_check_listener);
	}

	public void detachFrom(ServerTable table)
	{
		// Removes the listener that attachTo installed; the field is then cleared.
		table.getViewer().removeCheckStateListener(_check_listener);
		_check_listener = null;
	}

	/** Called once the table shows the next provider. */
	public void completeDetachment()
	{
	}

	/** The user ticked (target_state true) or unticked a row of a modifiable provider. */
	protected void processEnableChangeRequest(ServerTable table, Object element, boolean target_state)
	{
		// The default ignores the request and resets the box to the element's enabled state;
		// subclasses override this to act on the request.
		table.getViewer().setChecked(element, isElementEnabled(element));
	}

	/** The test whose servers are shown. */
	final LoadtestResult _result;
	private ICheckStateListener _check_listener;
}
