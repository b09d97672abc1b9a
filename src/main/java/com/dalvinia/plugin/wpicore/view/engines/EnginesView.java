/*
 * Builds and drives an engines view: a split panel with an engine table, status labels and a
 * button bar on the left and two metric charts on the right. The table's data provider decides
 * what is shown. It is either a live provider, rebuilt whenever the load test controller starts or
 * stops, or a historical provider built from a selected ResultsSelection, chosen by the show-live
 * check box. Provider switches, chart rebuilds and status text updates are queued onto the display
 * thread through asyncExec, and each one is guarded by a shared flag so that bursts of requests
 * collapse into one run. Engine configuration events and load test process events feed these paths
 * through listeners that are registered here and removed on dispose or table disposal.
 */
package com.dalvinia.plugin.wpicore.view.engines;

import com.novocode.naf.swt.custom.LiveSashForm;
import com.webperfcenter.process.ProcessEvent;
import com.webperfcenter.process.iProcessListener;
import com.webperfcenter.trainer.controller.LoadtestController;
import com.webperfcenter.trainer.controller.engines.CloudEngineConfiguration;
import com.webperfcenter.trainer.controller.engines.EngineActivationListener;
import com.webperfcenter.trainer.controller.engines.EngineConfiguration;
import com.webperfcenter.trainer.controller.engines.EngineConfigurationManager;
import com.webperfcenter.trainer.controller.engines.EngineTestManager;
import com.webperfcenter.util.Debug;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.datamodel.metrics.MetricSetMap;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;
import com.dalvinia.datamodel.metrics.loadtest.EngineMetricSetDefinition;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.datamodel.metrics.operation.MetricStorageService;
import com.dalvinia.plugin.wpicore.dialogs.CommandDialog;
import com.dalvinia.plugin.wpicore.dialogs.MultiDetailedErrorDialog;
import com.dalvinia.plugin.wpicore.selections.ResultsSelection;
import com.dalvinia.plugin.wpicore.view.selection.WPSelectionView;
import com.dalvinia.swt.BorderLayout;
import com.dalvinia.util.DetailedError;

import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.rmi.UnmarshalException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.window.SameShellProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;

public class EnginesView 
extends WPSelectionView
{
	public static final String ID = "com.dalvinia.plugin.wpicore.view.engines.EnginesView";
	
	/**
	 * Order matters here. The table is created before the button bar, because the bar's handlers,
	 * configurator and upgrader all take _table. The charts exist before rebuildLiveStatistics,
	 * because setting a provider rebuilds them on the table's display. The first rebuild always
	 * schedules a provider, since _provider_refresh_loadtesting starts as null.
	 */
	public synchronized Control createView(Composite parent)
	{
		LiveSashForm body = new LiveSashForm(parent, SWT.HORIZONTAL);
		Table t;
		
		{
			Composite left_column = new Composite(body, SWT.BORDER);
			{
			BorderLayout left_column_layout = new BorderLayout(0, 3);
			left_column_layout.setInsets(0, 2);
			left_column.setLayout(left_column_layout);
			}
			
			{
				Composite text_bar = new Composite(left_column, SWT.NULL);
				text_bar.setLayout(new GridLayout(2, true));
				text_bar.setLayoutData(BorderLayout.NORTH);
				
				_content_text = new Label(text_bar, SWT.LEFT);
				_content_text.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
				_status_text  = new Label(text_bar, SWT.RIGHT);
				_status_text.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
			}
			
			{
			_table = new EngineTable(this);
			t = _table.createTable(left_column);
			t.setLayoutData(BorderLayout.CENTER);
			}
			
			{
			Composite additional_actions = createButtonBar(left_column);
			additional_actions.setLayoutData(BorderLayout.SOUTH);
			}

			createActions();
		}
		
		{
		Composite graph_parent = new Composite(body, SWT.BORDER);
		{
			FillLayout right_column_layout = new FillLayout(SWT.VERTICAL);
			right_column_layout.marginHeight = 3;
			right_column_layout.marginWidth  = 3;
			graph_parent.setLayout(right_column_layout);
		}
		
		{
		_chart_area1 = 
			new SingleMetricMultipleSetsChartPanel
			(
				graph_parent, 
				tooManyEngines() ? null : PredefinedMetricDefinition.CPU_PCT
			);
		_chart_area2 = 
			new SingleMetricMultipleSetsChartPanel
			(
				graph_parent, 
				tooManyEngines() ? null : PredefinedMetricDefinition.VM_MEMORY_PCT
			);

		rebuildLiveStatistics();
		
		// LiveToggle registers itself with the load test controller in its constructor and
		// unregisters when the table is disposed, so its lifetime follows the table.
		t.addDisposeListener(new LiveToggle());
		}
		}
		
		// With weights 4 and 2, the table column gets two thirds of the width and the charts one
		// third.
		body.setWeights(new int[]{4,2});
		
		{
		_engine_listener = createEngineListener();
		EngineConfigurationManager.INSTANCE.addListener(_engine_listener);
		}
		
		return body;
	}
	
	/**
	 * The comparison is strict, so exactly 100 enabled engines still get CPU and memory metrics.
	 */
	private boolean tooManyEngines()
	{
    // With too many enabled engines the charts are created without a metric.

		return (
			EngineConfigurationManager.INSTANCE.getNumberEnabledEngines() > 
			100);
	}
	
	private void createActions()
	{		
		IToolBarManager toolbar = getViewSite().getActionBars().getToolBarManager();
		toolbar.add(new ShowEngineLogAction(_table));
	}
	
	public String getHelpContextId()
	{
		return "com.dalvinia.analyzer.help.engines_view";
	}
	
	/**
	 * The parent parameter is reused for the new seven-column bar composite, which is what the
	 * method returns.
	 */
	private Composite createButtonBar(Composite parent)
	{
		parent = new Composite(parent, SWT.NONE);
		parent.setLayout(new GridLayout(7, false));
		final int GDS = GridData.HORIZONTAL_ALIGN_FILL | GridData.VERTICAL_ALIGN_FILL;
		{
			_add_button = new Button(parent, SWT.PUSH);
			_add_button.setText(TextFactory.getText("EngineView.add_engine"));
			_add_button.setLayoutData(new GridData(GDS));
			_add_button.addSelectionListener
			(new SelectionAdapter()
			{
				public void widgetSelected(SelectionEvent e)
				{
					AddEngineDialog ad = new AddEngineDialog(e.widget.getDisplay().getActiveShell());
					ad.open();
				}
			});
		}
		
		{
			_remove_button = new Button(parent, SWT.PUSH);
			_remove_button.setText(TextFactory.getText("Remove"));
			_remove_button.setLayoutData(new GridData(GDS));
			_remove_button.addSelectionListener
			(new SelectionAdapter()
			{
				public void widgetSelected(SelectionEvent e)
				{
					// Removal is delegated to the table. The button is only enabled when
					// updateSelectionModifiers finds a selection and a provider that allows
					// removal.
					_table.removeSelectedEngines();
				}
			});
		}
    
		{
			final Button configure_button = new Button(parent, SWT.PUSH);
			configure_button.setText(TextFactory.getText("EngineView.configure_engines"));
			configure_button.setLayoutData(new GridData(GDS));
      {
			_configurator = new EngineConfigurator(configure_button, _table);
      }
		}
    
		{
			final Button upgrade_button = new Button(parent, SWT.PUSH);
			upgrade_button.setText(TextFactory.getText("Upgrade"));
			upgrade_button.setLayoutData(new GridData(GDS));
      {
			_upgrader = new EngineUpgradeOption(upgrade_button, _table);
      }
		}

		{
			final Button command_button = new Button(parent, SWT.PUSH);
			command_button.setText(TextFactory.getText("EnginesView.command.Send_Command..."));
			command_button.setLayoutData(new GridData(GDS));
			
			command_button.addSelectionListener
			(new SelectionListener()
			{
				public void widgetSelected(SelectionEvent arg0)
				{
					// The command array from the dialog is sent unchanged to each matching engine.
					Object[] command = 
					CommandDialog.getCommand
					(
						new SameShellProvider(command_button),
						TextFactory.getText("EnginesView.command.title"),
						new String[] { "runGC", "resetErrorLimiter [#full] [#partial]", "setMaximumCapacity [#users]", "setGlobalVariable [key] [value]" }
					);
					
					Debug.log.out("Command is: " + Arrays.asList(command));
					
					// The selection is captured once, before any engine is contacted, so later UI
					// changes do not affect this send.
					final List<Object> selected_engines = ((StructuredSelection)(_table.getViewer().getSelection())).toList();
					
					class PerEngine implements EngineTestManager.PerEngineAction
					{
						public void call(EngineTestManager.EngineCallResult result) 
						throws RemoteException,NotBoundException
						{
							// An engine receives the command only if its configuration is among
							// the selected table elements. Other engines are logged and skipped.
							if (selected_engines.contains(result._engine_monitor.getConfiguration()))
							{
								Debug.log.out("Sending: " + Arrays.asList(command) + " to " + result._engine_monitor);
								try
								{
									// A failure from one engine is logged and swallowed, so the
									// remaining engines are still contacted.
									Object response = 
									result._engine_monitor.getEngine().receiveCommand(command);
									Debug.log.out("" + response);
								}
								catch (Exception e)
								{
									Debug.log.out("" + e);
								}
							}
							else
							{
								Debug.log.out("Skipped sending command to :" + result._engine_monitor.toString() + " because it did not seem to match a selection in the UI.");
							}
						}
					}
					
					// Commands can only reach engines through a test manager; without one, nothing
					// is sent.
					if (EngineConfigurationManager.
							INSTANCE. 
							getPlaybackManager().getTestManager() != null)
					{
						EngineConfigurationManager.INSTANCE. getPlaybackManager().getTestManager().
						doToEachEngine(new PerEngine(), null, EngineTestManager.DEFAULT_PARALLELISM);
					}
					else
					{
						Debug.log.out("Not running a test.");
					}
				}
				public void widgetDefaultSelected(SelectionEvent arg0)
				{
					widgetSelected(arg0);
				}});
		}
		
		{
			UserDistributorPicker users_picker = new UserDistributorPicker();
			
			Control control_root = users_picker.createControl(parent);
			
			control_root.setLayoutData
			(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		}

		{
			_show_live_button = new Button(parent, SWT.CHECK);
			_show_live_button.setText(TextFactory.getText("EngineView.show_live"));
			_show_live_button.setLayoutData(new GridData(SWT.END, SWT.FILL, true, false));
			_show_live_button.setSelection(true);
			_show_live_button.addSelectionListener
			(new SelectionAdapter()
			{
				public void widgetSelected(SelectionEvent e)
				{
					// Unchecking live shows the stored historical provider if one exists. Checking
					// the box, or unchecking it with no historical selection, falls back to the
					// live provider.
					if (!((Button)e.widget).getSelection() && _selected_provider != null)
					{
						notifyProviderOfReset();
						setDataProvider(_selected_provider);
					}
					else
					{
						rebuildLiveStatistics();
					}
				}
			});
		}
		
		return parent;
	}
	
	class LiveToggle 
	implements DisposeListener, iProcessListener
	{
		LiveToggle()
		{
			LoadtestController.getInstance().addListener(this);
		}
		
		/**
		 * Repeated events of the same type are dropped. _last_type starts at 3, so a first event
		 * of type 3 is also ignored.
		 */
		public void update(ProcessEvent evt)
		{
			int type = evt.getType();
			
			if (type == _last_type)
			{
				//Avoid multiple updates of the same type of event.
				return;
			}
			
			switch (type)
			{
			case	2:
				// A type 2 event below 100 percent returns before _last_type is updated, so a
				// later finished type 2 event is still handled.
				if (evt.getPercentFinished() < 100)
				{
					//Halted.
					return;
				}
				else
				{
					//Fall through to the shared handling of both event types.
				}
			case	1:
				// The live provider is rebuilt as load testing only for type 1. A finished type 2
				// rebuilds it as not load testing.
				rebuildLiveStatistics(type == 1);
				break;
			}
			
			// Types other than 1 and 2 are recorded too, which lets the next type 1 or 2 event
			// through.
			_last_type = type;
		}
		
		public void widgetDisposed(DisposeEvent evt)
		{
			LoadtestController.getInstance().removeListener(this);
		}
		
		private int _last_type = 3;
	}
	
	/**
	 * Example: a RemoteException wrapping an UnmarshalException wrapping a ClassNotFoundException
	 * stops with t set to the UnmarshalException and t2 non-null. That error gets the version
	 * solution but no detailed description. A chain that ends in a cause-less exception leaves t2
	 * null, so that last exception's message becomes the detailed description.
	 */
	public static DetailedError connectionError(Throwable t, String name)
	{
    // Walk down the cause chain, stopping early at an unmarshal failure caused by a missing class,
    // which often occurs when an engine is out of date...
		
		Throwable t2;
		while (
			((t2 = t.getCause()) != null)
			&&
			!(
				(t instanceof UnmarshalException) && (t2 instanceof ClassNotFoundException)
		 	))
		{
			t = t2;
		}
		
		DetailedError error = new DetailedError(TextFactory.getText("EngineView.error_short_message"));
		error.setLongDescription(TextFactory.getText("EngineView.error_message", new Object[] { name }));
		error.setTitle(TextFactory.getText("EngineView.error_title"));
		if (t2 == null)
		{
			error.setDetailedDescription(t.getLocalizedMessage());
		}
		if (t instanceof UnmarshalException)
		{
			error.setSolution(TextFactory.getText("EngineView.incompatible_version_solution", new Object[] { name }));
		}
		
		return error;
	}

	public String getNoDisplayMessage()
	{
		return TextFactory.getText("EngineView.no_selection");
	}
		
	public String getToolTipForTitle()
	{
		return TextFactory.getText("EngineView.title_tooltip");
	}
	
	private String getStatusText()
	{
		if (_table == null)
		{
			return "-/-";
		}
		else
		{
			// Elements that are not EngineConfiguration instances count toward the total but never
			// toward the enabled count. Five elements with three enabled produce the arguments {5,
			// 3}.
			Object[] elems = _table._provider.getElements();
			int count = elems.length;
			int enabled_count = 0;
			
			for (Object o : elems)
			{
				if (o instanceof EngineConfiguration)
				{
					EngineConfiguration elem = ((EngineConfiguration)o);
					if (elem.isEnabled())
					{
						enabled_count++;
					}
				}
			}
			
			return TextFactory.getText("EngineView.engine_status", new Object[] { count, enabled_count } );
		}
	}
	
	private void setStatusText(String s)
	{
		if (_status_text != null)
		{
			_status_text.setText(s);
		}
	}
	
	
	/**
	 * Return true if we can show a history therefor.
	 * @see com.dalvinia.plugin.wpicore.view.selection.WPSelectionView#validateId(java.lang.Object)
	 */
	public boolean validateId(Object o)
	{
		return (o instanceof ResultsSelection);
	}
		
	/**
	 * The historical provider is always stored, but it is only displayed at once when the live box
	 * is unchecked. Otherwise it waits until the box is unchecked.
	 */
	public boolean showSelection(Object o)
	{
		ResultsSelection rs = (ResultsSelection)o;
		LoadtestResult result = rs.getResult();
		
		if (result == null)
		{
			return false;
		}
		else
		{
			_selected_provider = new HistoricalDataProvider(result);
			if (!_show_live_button.getSelection())
			{
				notifyProviderOfReset();
				setDataProvider(_selected_provider);
			}
			return true;
		}
	}
	
	/**
	 * The view only falls back to live data when the table is currently showing historical data. A
	 * live display is left untouched.
	 */
	public synchronized void clearSel()
	{
		_selected_provider = null;
		if 
		(
			_table != null && 
			_table._provider.getDataProvider() instanceof HistoricalDataProvider
		)
		{
			notifyProviderOfReset();
			rebuildLiveStatistics();
		}
		super.clearSel();
	}
	
	public String getUpdatePendingMessage()
	{
		return null;
	}
	
	/**
	 * test_changeable gates the live toggle. engines_modifiable gates adding engines and, through
	 * _modifiable, the upgrade and configure buttons.
	 */
	void setModifiable(boolean engines_modifiable, boolean test_changeable)
	{
		_show_live_button.setEnabled(test_changeable);
		_add_button.setEnabled(engines_modifiable);
		_modifiable = engines_modifiable;
		
		updateSelectionModifiers();
		
		setStatusText(getStatusText());
	}
	
	void hasElementsSelected(boolean b)
	{
		_has_selection = b;
		updateSelectionModifiers();
	}
	
	/**
	 * Remove needs a selection and a provider that allows removal. Upgrade and configure need a
	 * selection and a modifiable state.
	 */
	void updateSelectionModifiers()
	{
		boolean removable = _has_selection;
		if (removable)
		{
			EngineDataProvider edp = _table._provider.getDataProvider();
			removable = 
			(edp != null && edp.allowEngineRemoval());
		}
		_remove_button.setEnabled(removable);
		
		boolean b = (_has_selection & _modifiable);
		_upgrader.   updateEnableState(b);
		_configurator.updateEnableState(b);
	}
	
	void notifyProviderOfReset()
	{
		EngineDataProvider edp = _table._provider.getDataProvider();
		if (edp != null)
		{
			edp.resetScheduled();
		}
	}
	
	/**
	 * Reads the controller's current activity and rebuilds with it.
	 */
	void rebuildLiveStatistics()
	{
		rebuildLiveStatistics
		(
			LoadtestController.getInstance().
			isActive()
		);
	}
	
	/**
	 * _provider_refresh_loadtesting holds the pending state: null when nothing is queued. A call
	 * asking for the state already pending returns early. Example: calls with true and then false
	 * before the display runs both queue a runnable. The first runnable reads false, installs a
	 * ConfigurableDataProvider and clears the value. The second sees null and does nothing.
	 */
	void rebuildLiveStatistics(boolean is_loadtesting)
	{
		showMessage();
		synchronized (LiveDataProvider.class)
		{
			// The early return happens after showMessage, so the message is shown even when no new
			// rebuild is queued.
			if (Boolean.valueOf(is_loadtesting).equals(_provider_refresh_loadtesting))
			{
				return;
			}
			
			_provider_refresh_loadtesting = is_loadtesting;
			/*
			 * Some state consistency changes do get messed up by short glitches where two threads 
			 * come in and try to change the provider back and forth, so we have to repeat
			 * the query to see if anything changed while we were queued to the Display thread.
			 */
			notifyProviderOfReset();
		}
		_table.getDisplay().asyncExec
		(
			new Runnable()
			{
				public void run()
				{
					Boolean scheduled_rebuild_state;
					
					// The pending value is taken and cleared under the same lock used by writers,
					// so only one queued runnable acts on it.
					synchronized (LiveDataProvider.class)
					{
						scheduled_rebuild_state = _provider_refresh_loadtesting;
						_provider_refresh_loadtesting = null;
					}
					
					if (scheduled_rebuild_state == null)
					{
						return;
					}
					
					LiveDataProvider provider;
					if (scheduled_rebuild_state)
					{
						provider = new LoadtestDataProvider();
					}
					else
					{
						provider = new ConfigurableDataProvider();
					}

					setDataProvider(provider);
				}
			}
		);
	}
	
	/**
	 * edp must not be null. Its class's simple name selects the text key for the content label,
	 * and its _result supplies the name shown in it.
	 */
	void setDataProvider(EngineDataProvider edp)
	{
		_table._provider.setDataProvider(edp);
		rebuildCharts();
		
		_content_text.setText(TextFactory.getText("EngineView.display_content_" + edp.getClass().getSimpleName(), new Object[] { edp._result.getName() } ));
		
		showContent();
	}
	
	void resetChartSelection()
	{
		// The flag is cleared before reading the provider, so a rebuild requested while this runs
		// queues another pass rather than being lost.
		_charts_need_rebuild.set(false);
		
		EngineDataProvider edp = _table._provider.getDataProvider();
		LoadtestResult result = edp._result;
		// The exact class is compared, so subclasses of ConfigurableDataProvider keep their
		// result. A plain configurable provider with live unchecked gets null definitions.
		if 
		(
			edp.getClass() == ConfigurableDataProvider.class && 
			!_show_live_button.getSelection()
		)
		{
			result = null;
		}
		
		boolean islive = edp instanceof LiveDataProvider;

		// The modification lock is held while the set map is read and passed to both charts, so
		// they see the same metric storage state.
		synchronized (MetricStorageService.getModificationLock())
		{
			MetricSetMap set_map = edp.getMetricSetMap();

			MetricSetDefinition[] set_defs = null;
			if (result != null)
			{
				List<? extends EngineMetricSetDefinition> 
				subsets = result.getDefinition().getEngineDefinition().getSubsets();
				
				set_defs = new MetricSetDefinition[subsets.size()];
				subsets.toArray(set_defs);
			}
			
			_chart_area1.setSelection(set_defs, set_map, islive);
			_chart_area2.setSelection(set_defs, set_map, islive);
		}
	}
	
	void rebuildCharts()
	{
		// Only the first request after a rebuild starts queues a runnable. Later requests are
		// absorbed until resetChartSelection clears the flag.
		if (!_charts_need_rebuild.getAndSet(true))
		{
			_table.getDisplay().asyncExec
			(
					new Runnable()
					{
						public void run()
						{
							resetChartSelection();
						}
					}
			);
		}
	}
	
	public void dispose()
	{
		// This holds the same lock as createView. The provider is reset and the engine listener
		// removed before the fields are nulled, so queued callbacks no longer start status
		// updates.
		synchronized (this)
		{
			notifyProviderOfReset();
			EngineConfigurationManager.INSTANCE.removeListener(_engine_listener);
			EngineConfigurationManager.scheduleSave();

			_table._provider.setDataProvider(null);
			_table = null;
			_provider_refresh_loadtesting = null;
			_add_button = null;
			_remove_button = null;
			_show_live_button = null;
			_chart_area1 = null;
			_chart_area2 = null;
			_upgrader = null;
			_configurator = null;
			_content_text = null;
			_status_text = null;
			_engine_listener = null;
		}
		
		super.dispose();
	}
	
	/**
	 * One static dialog is shared by all callers. It is reused while its shell is alive, and
	 * errors accumulate in it.
	 */
	@Deprecated
	public static void submitError(final Shell shell, final DetailedError e)
	{
		shell.getShell().getDisplay().asyncExec
		(
			new Runnable()
			{
				public void run()
				{
					if (
							_error_dialog == null ||
							(
								_error_dialog.getShell() == null || 
								_error_dialog.getShell().isDisposed()
							))
					{
						_error_dialog = new MultiDetailedErrorDialog(shell);
						// Opening without blocking lets the display runnable return right away
						// while the dialog stays up.
						_error_dialog.setBlockOnOpen(false);
						_error_dialog.open();
					}
					EnginesView._error_dialog.addError(e);
				}
			}
		);
	}
	
	/**
	 * Every engine event, whatever its kind, only triggers a coalesced status text refresh.
	 */
	private EngineActivationListener createEngineListener()
	{
		return 
		new EngineActivationListener() 
		{
			public void engineConfigurationAdded(EngineConfiguration config)
			{
				updateStatusText();
			}

			public void engineActivationStateChanged(EngineConfiguration config)
			{
				updateStatusText();
			}

			public void engineForcablyDisabled
			(
				EngineConfiguration config, 
				EngineMetricSetDefinition definition,
				Exception e
			)
			{
				updateStatusText();
			}

			public void engineConfigurationRemoved(EngineConfiguration config)
			{
				updateStatusText();
			}

			public void engineAutoActivationFailed(EngineConfiguration config,Exception e)
			{
				updateStatusText();
			}
			

			public void engineConfigurationStateChanged(
					CloudEngineConfiguration config) {
				updateStatusText();
			}

			public void engineConfigurationStateChangeFailed(
					CloudEngineConfiguration config, Exception e) {
				updateStatusText();
			}	
		};
	}

	/**
	 * True while a status update is queued on the display thread.
	 */
	private AtomicBoolean status_text_update_pending = new AtomicBoolean(false);
	private void updateStatusText()
	{
		if (status_text_update_pending.compareAndSet(false, true))
		{
			_table.getDisplay().asyncExec
			(
				new Runnable()
				{
					public void run()
					{
						// The flag is cleared before the text is computed, so events that arrive
						// during this run queue a fresh update.
						status_text_update_pending.set(false);
						setStatusText(getStatusText());
					}
				}
			);
		}
	}
	
	/**
	 * Null means no provider rebuild is pending. True or false is the load testing state the next
	 * queued rebuild will use.
	 */
	Boolean _provider_refresh_loadtesting = null;
	private boolean _has_selection = false;
	private boolean _modifiable = false;
	private Button _add_button;
	private Button _remove_button;
	Button _show_live_button;
	private SingleMetricMultipleSetsChartPanel 
	_chart_area1;
	private SingleMetricMultipleSetsChartPanel
	_chart_area2;
	EngineTable _table = null;
	/**
	 * Kept even while live data is displayed, so unchecking the live box can switch back to this
	 * historical result.
	 */
	HistoricalDataProvider _selected_provider = null;
	private EngineSelectionHelper _configurator = null;
	private EngineSelectionHelper _upgrader = null;
	private Label _content_text = null;
	private Label _status_text = null;
	private static MultiDetailedErrorDialog _error_dialog = null;
	private EngineActivationListener _engine_listener = null;
	/**
	 * True while a chart rebuild is queued but has not started yet.
	 */
	private AtomicBoolean _charts_need_rebuild = new AtomicBoolean(false);
}
