/*
 * Eclipse view that pairs the server table with two charts, one for CPU percent and one for memory
 * percent. The table and charts show either live monitoring data or a historical load test result.
 * Live data comes from a LoadtestTableProvider or a ConfigurableTableProvider, depending on
 * whether the monitor manager's active service is a TestCollectionLiveService. A result selected
 * elsewhere becomes a HistoricalTableProvider, which is shown only while the "show live" box is
 * unchecked. Every switch goes through setTableProvider. That method installs the provider, then
 * updates the heading, the check box, the enable states and the charts. Listeners on the
 * configuration manager and the monitor manager post their updates to the UI thread.
 */
package com.dalvinia.plugin.wpicore.view.servers;

import com.novocode.naf.swt.custom.LiveSashForm;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.datamodel.metrics.MetricSetMap;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.datamodel.metrics.loadtest.ServerMetricDefinition;
import com.dalvinia.datamodel.metrics.operation.MetricStorageService;
import com.dalvinia.datamodel.metrics.operation.TestCollectionLiveService;
import com.dalvinia.plugin.wpicore.selections.ResultsSelection;
import com.dalvinia.plugin.wpicore.view.engines.SingleMetricMultipleSetsChartPanel;
import com.dalvinia.plugin.wpicore.view.selection.WPSelectionView;
import com.dalvinia.servers.ServerMonitor;
import com.dalvinia.servers.ServerMonitorConfiguration;
import com.dalvinia.servers.ServerMonitorConfigurationListener;
import com.dalvinia.servers.ServerMonitorConfigurationManager;
import com.dalvinia.servers.ServerMonitorListener;
import com.dalvinia.servers.ServerMonitorManager;
import com.dalvinia.swt.BorderLayout;
import com.dalvinia.swt.async.AsyncUpdater;
import com.dalvinia.util.LengthyOperationException;

import java.util.List;

import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

public class ServersView extends WPSelectionView {

	/**
	 * The ID of the view.
	 */
	public static final String ID = "com.dalvinia.plugin.wpicore.view.servers.ServersView";

	private SingleMetricMultipleSetsChartPanel _chart_area1;
	private SingleMetricMultipleSetsChartPanel _chart_area2;

	/**
	 * Registered for the lifetime of the view object and removed in dispose.
	 */
	public ServersView() {
		ServerMonitorConfigurationManager.INSTANCE.addListener(_config_manager_listener);
	}

	@Override
	public String getToolTipForTitle() {
		return TextFactory.getText("ServersView.tooltip");
	}

	private static Button createButton(Composite parent, String name_key) {
		Button button = new Button(parent, SWT.PUSH);
		button.setText(TextFactory.getText(name_key));
		button.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false,
				false));
		return button;
	}

	/**
	 * The left column holds a heading label, the table and a button row. The right column stacks
	 * the two charts. With sash weights of 5 and 4, the table side gets 5/9 of the width. The
	 * "show live" box starts checked, so the final resetLiveStatList posts the installation of a
	 * live provider.
	 */
	@Override
	public Control createView(Composite parent) {
		LiveSashForm body = new LiveSashForm(parent, SWT.HORIZONTAL);
		Composite left_column = new Composite(body, SWT.BORDER);
		BorderLayout left_column_layout = new BorderLayout(0, 3);
		left_column_layout.setInsets(0, 2);
		left_column.setLayout(left_column_layout);
		_content_descriptor = new Label(left_column, SWT.LEFT);
		_content_descriptor.setLayoutData(BorderLayout.NORTH);
		_server_table = new ServerTable(left_column, this);
		_server_table.setLayoutData(BorderLayout.CENTER);
		Composite button_area = new Composite(left_column, SWT.NONE);
		button_area.setLayoutData(BorderLayout.SOUTH);
		button_area.setLayout(new GridLayout(5, false));
		Button add = createButton(button_area, "Add...");
		add.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				ServerMonitorAddDialog.open(((Control) e.widget).getShell());
			}
		});
		Button delete = createButton(button_area, "Remove");
		ServerSelectionHelper remover = new ConfigurationRemover(delete, _server_table);
		Button upgrade = createButton(button_area, "Upgrade...");
		ServerSelectionHelper upgrader = new ServerAgentUpgradeOption(upgrade, _server_table);
		_selection_helpers = new ServerSelectionHelper[] { remover, upgrader };
		_show_live = new Button(button_area, SWT.CHECK);
		_show_live.setText(TextFactory.getText("ServersView.show_live"));
		_show_live.setSelection(true);
		// Unchecking with a historical selection available shows that result. Checking the box, or
		// unchecking it with no selection, installs a fresh live provider.
		_show_live.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				if (!_show_live.getSelection() && _selected_provider != null)
					setTableProvider(_selected_provider);
				else
					resetLiveStatList();
			}
		});
		_show_live.setLayoutData(new GridData(SWT.END, SWT.FILL, true,
				false));
		// -- right column:
		_graph_parent = new Composite(body, SWT.BORDER);
		FillLayout right_column_layout = new FillLayout(SWT.VERTICAL);
		right_column_layout.marginHeight = 3;
		right_column_layout.marginWidth = 3;
		_graph_parent.setLayout(right_column_layout);
		_chart_area1 = new SingleMetricMultipleSetsChartPanel(_graph_parent, PredefinedMetricDefinition.CPU_PCT);
		_chart_area2 = new SingleMetricMultipleSetsChartPanel(_graph_parent, PredefinedMetricDefinition.MEMORY_PCT);
		body.setWeights(new int[] { 5, 4 });
		// The enabler registers with the monitor manager when constructed and unregisters when the
		// parent composite is disposed.
		_modifier = new ModificationEnabler(add);
		parent.addDisposeListener(_modifier);
		_server_table.getViewer().addPostSelectionChangedListener(
				new ISelectionChangedListener() {
					@Override
					public void selectionChanged(SelectionChangedEvent event) {
						refreshSelectionButtons();
					}
				});
		getViewSite().getActionBars().getToolBarManager().add(new ShowAgentLogAction(_server_table));
		resetLiveStatList();
		return body;
	}

	@Override
	public String getHelpContextId() {
		return "com.dalvinia.analyzer.help.servers_view";
	}

	/**
	 * Detaching the provider before nulling the fields lets it release the table. A null
	 * _server_table is what isDisposed reports, and a null _graph_parent stops
	 * switchToLiveProvider from posting more work.
	 */
	@Override
	public void dispose() {
		ServerMonitorConfigurationManager.INSTANCE.removeListener(_config_manager_listener);
		_server_table.setProvider(null);
		_server_table = null;
		_graph_parent = null;
		_chart_area1 = null;
		_chart_area2 = null;
		_modifier = null;
		_selected_provider = null;
		_show_live = null;
		_content_descriptor = null;
		super.dispose();
	}

	public boolean isDisposed() {
		return _server_table == null;
	}

	/**
	 * Both live providers, LoadtestTableProvider and ConfigurableTableProvider, count as live here
	 * because each is used as a LiveTableProvider.
	 */
	public boolean isLive() {
		return _server_table._table_data_provider instanceof LiveTableProvider;
	}

	/**
	 * The provider must not be null, since its class name and result are read. The heading key is
	 * built from the simple class name, for example
	 * "ServersView.table_contents_HistoricalTableProvider", with the result name as its argument.
	 * setProvider runs first so that every later step reads the new provider.
	 */
	public void setTableProvider(ServerTableProvider provider) {
		_server_table.setProvider(provider);
		_content_descriptor.setText(TextFactory.getText("ServersView.table_contents_" + provider.getClass().getSimpleName(),
				new Object[] { provider._result.getName() }));
		updateLiveState();
		_modifier.run();
		replotCharts();
		showContent();
	}

	void refreshSelectionButtons() {
		boolean modifiable = _server_table._table_data_provider.isModifiable();
		for (ServerSelectionHelper helper: _selection_helpers)
			helper.updateEnableState(modifiable);
	}

	ServerSelectionHelper[] _selection_helpers = null;

	/**
	 * Keeps the Add button, the selection helpers, the gray state and the "show live" box in line
	 * with the current provider, and switches to a matching live provider whenever the monitor
	 * manager's active service changes.
	 */
	class ModificationEnabler implements ServerMonitorListener, DisposeListener {
		private final Button _button;

		ModificationEnabler(Button button) {
			_button = button;
			_manager.addListener(this);
		}

		@Override
		public void activeServiceChanged(ServerMonitorManager manager) {
			switchToLiveProvider(manager.getActiveService() instanceof TestCollectionLiveService);
		}

		@Override
		public void sampleDefinitionChangeReceived(ServerMonitor monitor) {
		}

		/**
		 * The "show live" box is disabled while a LoadtestTableProvider is shown, and Add is
		 * enabled only when the provider is modifiable.
		 */
		void run() {
			boolean modifiable = _server_table._table_data_provider.isModifiable();
			_server_table.getViewer().setAllGrayed(!modifiable);
			_button.setEnabled(modifiable);
			refreshSelectionButtons();
			_show_live.setEnabled(!(_server_table._table_data_provider instanceof LoadtestTableProvider));
		}

		@Override
		public void widgetDisposed(DisposeEvent e) {
			_manager.removeListener(this);
		}

		/**
		 * Field initializers run before the constructor body, so _manager is already set when the
		 * constructor registers with it.
		 */
		private final ServerMonitorManager _manager = ServerMonitorConfigurationManager.INSTANCE.getMonitorManager();
	}

	/**
	 * Live data shown with the box unchecked gets no result, so both charts are given null set
	 * definitions. Reading the metric set map and the result's server metric definitions under the
	 * storage modification lock gives both charts the same consistent snapshot.
	 */
	void replotCharts() {
		LoadtestResult result = _server_table._table_data_provider._result;
		boolean islive = isLive();
		if (islive && !_show_live.getSelection())
			// does not display historical data
			result = null;
		synchronized (MetricStorageService.getModificationLock()) {
			MetricSetMap set_map = _server_table._table_data_provider.getMetricSetMap();
			MetricSetDefinition[] set_defs = null;
			if (result != null) {
				List<ServerMetricDefinition> subsets = result.getDefinition().getServerDefinition().getServerMetricDefinitions();
				set_defs = subsets.toArray(new ServerMetricDefinition[subsets.size()]);
			}
			_chart_area1.setSelection(set_defs, set_map, islive);
			_chart_area2.setSelection(set_defs, set_map, islive);
		}
	}

	/**
	 * With any provider other than exactly ConfigurableTableProvider, the box mirrors the
	 * provider: checked for a load test and unchecked for a historical result. A
	 * ConfigurableTableProvider leaves the box as the user set it, because clearSel installs one
	 * while the box is unchecked.
	 */
	private void updateLiveState() {
		if (_server_table._table_data_provider.getClass() != ConfigurableTableProvider.class) {
			_show_live.setSelection(isLive());
		}
	}

	private ModificationEnabler _modifier = null;

	/**
	 * A null value means the view has not been built yet or has been disposed. In either case
	 * switchToLiveProvider posts nothing.
	 */
	volatile Composite _graph_parent = null;
	ServerTable _server_table = null;
	HistoricalTableProvider _selected_provider = null;
	Button _show_live = null;
	Label _content_descriptor = null;

	void resetLiveStatList() {
		boolean lt = ServerMonitorConfigurationManager.INSTANCE.getMonitorManager()
				.getActiveService() instanceof TestCollectionLiveService;
		switchToLiveProvider(lt);
	}

	/**
	 * The provider is created and installed on the UI thread, and only if _graph_parent is not yet
	 * disposed when the runnable runs.
	 */
	void switchToLiveProvider(final boolean is_loadtesting) {
		if (_graph_parent != null)
			AsyncUpdater.asyncIfNotDisposed(_graph_parent, new Runnable() {
				@Override
				public void run() {
					LiveTableProvider provider;
					if (is_loadtesting)
						provider = new LoadtestTableProvider();
					else
						provider = new ConfigurableTableProvider();
					setTableProvider(provider);
				}
			});
	}

	@Override
	public String getUpdatePendingMessage() {
		return null;
	}

	@Override
	public boolean validateId(Object selection) {
		return selection instanceof ResultsSelection;
	}

	/**
	 * A selection without a result is rejected. The historical provider is always kept, but it is
	 * shown only while the box is unchecked; otherwise it waits until the user unchecks the box.
	 */
	@Override
	public boolean showSelection(Object selection) throws LengthyOperationException {
		ResultsSelection rs = (ResultsSelection) selection;
		LoadtestResult results = rs.getResult();
		if (results == null)
			return false;
		_selected_provider = new HistoricalTableProvider(rs.getResult());
		if (!_show_live.getSelection())
			setTableProvider(_selected_provider);
		return true;
	}

	/**
	 * _show_live is null before createView and after dispose. When the view was showing the
	 * cleared selection, with the box unchecked, it falls back to live data.
	 */
	@Override
	public void clearSel() {
		_selected_provider = null;
		if (_show_live != null && !_show_live.getSelection())
			resetLiveStatList();
		super.clearSel();
	}

	/**
	 * Each callback refreshes the table on the UI thread. Only a state change also replots the
	 * charts, since the added and removed cases affect just the listed rows.
	 */
	final ServerMonitorConfigurationListener _config_manager_listener
			= new ServerMonitorConfigurationListener() {
		@Override
		public void configurationAdded(ServerMonitorConfiguration config) {
			AsyncUpdater.asyncIfNotDisposed(_server_table, new Runnable() {
				@Override
				public void run() {
					_server_table.refreshList();
				}
			});
		}
		@Override
		public void configurationStateChanged(ServerMonitorConfiguration config) {
			AsyncUpdater.asyncIfNotDisposed(_server_table, new Runnable() {
				@Override
				public void run() {
					_server_table.refreshList();
					replotCharts();
				}
			});
		}
		@Override
		public void configurationRemoved(ServerMonitorConfiguration config) {
			AsyncUpdater.asyncIfNotDisposed(_server_table, new Runnable() {
				@Override
				public void run() {
					_server_table.refreshList();
				}
			});
		}
	};

	@Override
	public String getNoDisplayMessage() {
		return TextFactory.getText("ServersView.no_display");
	}

	@Override
	public boolean showContentAtStartup() {
		return true;
	}
}
