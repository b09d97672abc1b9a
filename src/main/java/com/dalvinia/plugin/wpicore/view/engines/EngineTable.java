/*
 * Builds the engines view's checkbox table and turns check clicks into engine enable or disable
 * tasks. A row is grayed while its task runs, so further clicks on it are undone. When the task
 * finishes, the row's check mark is set from the engine's real state, and any failure is reported.
 * Rows, and whether removal is allowed, come from the provider's current EngineDataProvider.
 */
package com.dalvinia.plugin.wpicore.view.engines;

import com.webperfcenter.trainer.controller.engines.EngineConfiguration;
import com.webperfcenter.trainer.controller.engines.EngineConfigurationManager;
import com.dalvinia.swt.async.AsyncUpdater;
import com.dalvinia.swt.table.TableManager;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Table;

/**
 * The checkbox table of the engines view. Its rows come from the current {@link EngineDataProvider};
 * ticking a row enables the engine and unticking disables it, in the background.
 */
class EngineTable
{
	EngineTable(EnginesView view)
	{
		_view = view;
		_provider = new EngineTableProvider(this);
		_table_manager = new TableManager(_provider);
		_table_manager.setCheckboxStyle(true);
		// The table is not created as a virtual table.
		_table_manager.excludeBaseStyle(SWT.VIRTUAL);
	}

	Table createTable(Composite parent)
	{
		Table table = _table_manager.createTable(parent, EngineTableProvider.createColumnData(parent),
				SWT.FULL_SELECTION | SWT.MULTI, false);
		getViewer().addCheckStateListener(new ICheckStateListener()
		{
			public void checkStateChanged(CheckStateChangedEvent event)
			{
				// Every check click goes through changeEnabledState, which may reverse the click.
				changeEnabledState(event.getElement(), event.getChecked());
			}
		});
		return table;
	}

	CheckboxTableViewer getViewer()
	{
		return (CheckboxTableViewer)_table_manager.getViewer();
	}

	Display getDisplay()
	{
		return getViewer().getControl().getDisplay();
	}

	/** Enables or disables the engine of a row on an engine task; grayed (read-only) rows are reset. */
	void changeEnabledState(Object element, final boolean enable)
	{
		final CheckboxTableViewer viewer = getViewer();
		// A grayed row is read-only or still busy, and a non-configuration row cannot be switched.
		// In both cases the click is undone and nothing runs.
		if (viewer.getGrayed(element) || !(element instanceof EngineConfiguration))
		{
			viewer.setChecked(element, !enable);
			return;
		}
		final EngineConfiguration config = (EngineConfiguration)element;
		final Control control = viewer.getControl();
		// Graying the row first blocks repeated clicks while the task is running.
		viewer.setGrayed(config, true);
		// Enabling and disabling run as engine tasks rather than on the UI thread.
		EngineConfigurationManager.INSTANCE.submitEngineTask(new Runnable()
		{
			public void run()
			{
				Exception failure = null;
				try
				{
					if (enable)
						config.enable();
					else
						config.disable();
				}
				catch (Exception e)
				{
					failure = e;
				}
				// The failure is copied into a final variable so the UI runnable can read it.
				final Exception error = failure;
				AsyncUpdater.asyncIfNotDisposed(control, new Runnable()
				{
					public void run()
					{
						viewer.setGrayed(config, false);
						// The check mark comes from isEnabled after the attempt, not from the
						// click. For example, if enabling fails, the row ends up unchecked again.
						viewer.setChecked(config, config.isEnabled());
						if (error != null)
							EnginesView.submitError(control.getShell(), EnginesView.connectionError(error, config.getEngineName()));
					}
				});
			}
		});
	}

	/** Hands the selected engines to the provider for removal, when it allows it. */
	void removeSelectedEngines()
	{
		EngineDataProvider edp = _provider.getDataProvider();
		// Nothing happens if there is no provider or the provider does not allow removal.
		if (edp == null || !edp.allowEngineRemoval())
			return;
		List<EngineConfiguration> engines = new ArrayList<EngineConfiguration>();
		// Only EngineConfiguration rows are collected. If none are selected, the provider is never
		// called.
		for (Object o : ((IStructuredSelection)getViewer().getSelection()).toList())
			if (o instanceof EngineConfiguration)
				engines.add((EngineConfiguration)o);
		if (!engines.isEmpty())
			edp.removeEngine(_view, engines.toArray(new EngineConfiguration[engines.size()]));
	}

	final EnginesView _view;
	final EngineTableProvider _provider;
	final TableManager _table_manager;
}
