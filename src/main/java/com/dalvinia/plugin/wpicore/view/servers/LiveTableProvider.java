/*
 * Base table source for live monitoring, bound to a live metric service and a configuration
 * manager. Rows are configurations; fixed columns are read from the configuration, while metric
 * columns are read from the last sample of the monitor's current metric set under the monitor's
 * lock. Attaching requests a background operation, subscribes a cell updater to each enabled row's
 * metric set and listens for definition changes; detaching undoes these, and completeDetachment
 * releases the background operation. The updater coalesces sample events into one delayed viewer
 * update, and the resubscriber moves it to new metric sets and schedules a chart replot.
 */
package com.dalvinia.plugin.wpicore.view.servers;

import com.dalvinia.datamodel.metrics.IMetricSet;
import com.dalvinia.datamodel.metrics.ISample;
import com.dalvinia.datamodel.metrics.MetricSetListener;
import com.dalvinia.datamodel.metrics.MetricSetMap;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;
import com.dalvinia.datamodel.metrics.loadtest.ServerMetricDefinition;
import com.dalvinia.datamodel.metrics.operation.LiveMetricService;
import com.dalvinia.datamodel.metrics.renderers.PlainContext;
import com.dalvinia.plugin.wpicore.resource.StorageInputAdapter;
import com.dalvinia.servers.HttpServerMonitorConfiguration;
import com.dalvinia.servers.RemoteAgentServerMonitorConfiguration;
import com.dalvinia.servers.ServerMonitor;
import com.dalvinia.servers.ServerMonitorConfiguration;
import com.dalvinia.servers.ServerMonitorConfigurationManager;
import com.dalvinia.servers.ServerMonitorListener;
import com.dalvinia.servers.ServerMonitorManager;
import com.dalvinia.swt.async.AsyncUpdater;
import com.dalvinia.util.Duration;
import com.dalvinia.util.Version;

import java.util.concurrent.atomic.AtomicBoolean;

import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IEditorInput;

/**
 * Abstract {@link ServerTableProvider} that provides access to configurations that are
 * in an enabled state, and listens for updates to metric values to periodically refresh
 * the display of these values in the table.
 */
abstract class LiveTableProvider extends ServerTableProvider
{
    protected LiveTableProvider()
    {
        // Defaults to the shared configuration manager.
        this(ServerMonitorConfigurationManager.INSTANCE);
    }
    
    protected LiveTableProvider(ServerMonitorConfigurationManager manager)
    {
        // Binds to whichever live service the manager's monitor manager reports as active.
        this(manager.getMonitorManager().getActiveService(), manager);
    }
    
    protected LiveTableProvider(LiveMetricService service, ServerMonitorConfigurationManager manager)
    {
        super(service.getTest());
        _metric_service = service;
        _manager = manager;
    }

    @Override
    public boolean areStatisticsVisible()
    {
        return true;
    }

    @Override
    public int lookupActivityId(Object element)
    {
        // The activity id is this configuration's index among the active hosts, as tracked by the
        // monitor manager.
        return _manager.getMonitorManager().lookupActiveHostIndexFor((ServerMonitorConfiguration)element);
    }
    
    @Override
    public boolean isElementEnabled(Object element)
    {
        return ((ServerMonitorConfiguration)element).isEnabled();
    }
    
    @Override
    public MetricSetMap getMetricSetMap()
    {
        return _metric_service.getLiveSetMap();
    }

    @Override
    public String getText(Object item, int columnIndex)
    {
        final ServerMonitorConfiguration config = (ServerMonitorConfiguration)item;
        PredefinedMetricDefinition pmd = null;
        // Columns 0 to 2 and 7 come from the configuration itself; every other column falls
        // through to the metric lookup.
        switch (columnIndex)
        {
        case 0:
            return config.getHost();
            
        case 1:
            return "";
            
        case 2:
            return config.getServerMonitorType().toLocalizedString();
            
        case 7:
        {
            String version = null;
            // Only remote agent configurations report a version; other types, or an agent with no
            // version yet, give null.
            if (config instanceof RemoteAgentServerMonitorConfiguration)
            {
                Version agentVersion = ((RemoteAgentServerMonitorConfiguration)config).getVersion();
                if (agentVersion != null)
                {
                    version = agentVersion.toString();
                }
            }
            return version;
        }
        }
        
        // Columns 3 to 6 map to metrics, for example column 4 to MEMORY_PCT; a column at or past
        // the array length, or with a null entry, yields null.
        if (columnIndex < COLUMN_DEFINITIONS.length)
            pmd = COLUMN_DEFINITIONS[columnIndex];
        if (pmd == null)
            return null;
        
        ServerMonitor monitor = null;
        // Disabled configurations and those without a monitor show no metric values.
        if (config.isEnabled())
            monitor = config.getMonitor();
        if (monitor == null)
            return null;
        
        Object value = null;
        // Holding the lock keeps the definitions, the set id and the definition index consistent
        // while the last sample is read.
        synchronized (monitor.getModelModificationLock())
        {
            ServerMetricDefinition monitor_definitions = monitor.getCurrentDefinitions();
            int def_index = -1;
            IMetricSet metrics = null;
            if (monitor_definitions != null)
            {
                metrics = getMetricSetMap().getSet(monitor_definitions.getSetId());
                def_index = monitor_definitions.findDefinitionIndex(pmd);
            }
            ISample last_sample = null;
            if (metrics != null)
                last_sample = metrics.getLastSample();
            // If the monitor lacks this metric (index -1) or has no sample yet, the value stays
            // null and null is what gets rendered.
            if ((def_index >= 0) && (last_sample != null))
                value = last_sample.getMetric(def_index);
        }
        return pmd.getRenderer().render(value, PlainContext.INSTANCE);
    }

    @Override
    public void attachTo(ServerTable table)
    {
        super.attachTo(table);
        // Registers this provider with the manager as a background operation; the matching release
        // is in completeDetachment.
        _manager.requestBackgroundOperation(this);
        // The updater must exist before the loop below, because attachCellUpdateListener returns
        // early while it is null.
        _cell_updater = new TableCellUpdater(table);
        _resubscriber = new SetDefinitionResubscriber(table);
        _manager.getMonitorManager().addListener(_resubscriber);
        for (Object element : getElements())
            attachCellUpdateListener((ServerMonitorConfiguration)element);
    }
    
    @Override
    public void detachFrom(ServerTable table)
    {
        // Unsubscribes while _cell_updater is still set, because once it is cleared,
        // detachCellUpdateListener does nothing.
        for (Object element : getElements())
            detachCellUpdateListener((ServerMonitorConfiguration)element);
        _manager.getMonitorManager().removeListener(_resubscriber);
        _resubscriber = null;
        _cell_updater = null;
        super.detachFrom(table);
    }
    
    protected void attachCellUpdateListener(ServerMonitorConfiguration config)
    {
        // Reads the volatile field once, so a concurrent detach cannot change it partway through
        // the call.
        final TableCellUpdater listener = _cell_updater;
        // Only an enabled configuration with a monitor and current definitions gets a
        // subscription.
        if ((listener == null) || !config.isEnabled())
            return;
        ServerMonitor monitor = config.getMonitor();
        if (monitor == null)
            return;

        synchronized (monitor.getModelModificationLock())
        {
            ServerMetricDefinition monitor_definitions = monitor.getCurrentDefinitions();
            if (monitor_definitions != null)
                _metric_service.subscribeTo(monitor_definitions.getSetId(), listener);
        }
    }

    protected void detachCellUpdateListener(ServerMonitorConfiguration config)
    {
        final TableCellUpdater listener = _cell_updater;
        // Mirrors the attach checks, so only rows that are enabled now are unsubscribed.
        if ((listener == null) || !config.isEnabled())
            return;
        ServerMonitor monitor = config.getMonitor();
        if (monitor == null)
            return;
        synchronized (monitor.getModelModificationLock())
        {
            final ServerMetricDefinition monitor_definitions = monitor.getCurrentDefinitions();
            if (monitor_definitions != null)
                _metric_service.unsubscribeFrom(monitor_definitions.getSetId(), listener);
        }
    }

    @Override
    public void completeDetachment()
    {
        // Balances the requestBackgroundOperation made in attachTo.
        _manager.releaseBackgroundOperation(this);
        super.completeDetachment();
    }
    
    @Override
    public String getTooltip(Object element, int columnIndex)
    {
        final ServerMonitorConfiguration config = (ServerMonitorConfiguration)element;
        String tip = null;
        // The monitor's last error takes priority in every column; the name column falls back to
        // the address tooltip.
        if (config.isEnabled())
        {
            ServerMonitor monitor = config.getMonitor();
            if (monitor != null)
                tip = monitor.getLastError();
        }
        if ((tip == null) && (columnIndex == 0))
            tip = getNameTooltip(config);
        return tip;
    }

    String getNameTooltip(final ServerMonitorConfiguration config)
    {
        String tip = null;
        // Remote agents show their address, HTTP monitors their URL, and any other type its host.
        if (config instanceof RemoteAgentServerMonitorConfiguration)
            tip = ((RemoteAgentServerMonitorConfiguration)config).getAddress().toString();
        else if (config instanceof HttpServerMonitorConfiguration)
            tip = ((HttpServerMonitorConfiguration)config).getUrl().toString();
        else
            tip = config.getHost();
        return tip;
    }

    @Override
    public IEditorInput getDiagnosticLog(Object element)
    {
        // Only enabled remote agent configurations have a live log; for anything else the result
        // is null.
        if (!(element instanceof RemoteAgentServerMonitorConfiguration))
            return null;
        RemoteAgentServerMonitorConfiguration config = (RemoteAgentServerMonitorConfiguration)element;
        if (!config.isEnabled())
            return null;
        String name = config.getHost();
        String tooltip = getNameTooltip(config);
        if (tooltip == null)
            tooltip = name;
        return new StorageInputAdapter(new LiveAgentLogStorage(name, config), tooltip);
    }

    protected final ServerMonitorConfigurationManager _manager;
    protected final LiveMetricService _metric_service;
    /**
     * Volatile because listener callbacks on other threads compare against it to tell whether they
     * are still current; it is null while detached.
     */
    volatile TableCellUpdater _cell_updater;
    /**
     * Current definition-change listener; it is null while detached, which turns a pending replot
     * into a no-op.
     */
    SetDefinitionResubscriber _resubscriber;

    /**
     * Number of ms to wait before table contents are refreshed after a change event to the underlying
     * metric sets occurs.
     */
    static final Duration _cell_update_refresh_latency = new Duration(400L, Duration.Unit.MILLISECONDS);

    /**
     * A sparse array of {@link PredefinedMetricDefinition} objects that map the table
     * column, if a particular column is related to server metrics. Columns representing host
     * configuration information such as the address, port, etc are assigned nulls. The indexes
     * in this array must correspond to the column ordering of the server table, otherwise they
     * will be read out of the wrong location of the metrics.
     */
    private static PredefinedMetricDefinition[] COLUMN_DEFINITIONS = new PredefinedMetricDefinition[]
    {
        null,
        null,
        null,
        /*COLUMN_CPU_PCT*/PredefinedMetricDefinition.CPU_PCT,
        /*COLUMN_MEMORY_PCT*/PredefinedMetricDefinition.MEMORY_PCT, 
        /*COLUMN_DISK_PCT*/PredefinedMetricDefinition.DISK_PCT_IOTIME,
        /*COLUMN_NET_BYTE_PSEC_TX*/PredefinedMetricDefinition.NETWORK_BYTES_TX_PERSEC,
    };

    /**
     * Viewer refresher shared by all subscribed metric sets: however many samples arrive, at most
     * one delayed update is pending at a time.
     */
    private class TableCellUpdater implements MetricSetListener, Runnable
    {
        TableCellUpdater(ServerTable table)
        {
            _viewer = table.getViewer();
        }

        @Override
        public void run()
        {
            /*
             * Re-check that this adapter is still active with the provider otherwise we're wasting time.
             */
            _refresh_scheduled.set(false);
            // The flag has already been cleared, so samples arriving during this update schedule
            // another one; a detached updater skips the update.
            if (_cell_updater == this) 
                _viewer.update(getElements(), ServerTable.REFRESH_COLUMNS);
        }

        @Override
        public void sampleAdded(IMetricSet metrics, ISample s)
        {
            /*
             * Schedule a delayed refresh. Avoid blasting the UI event queue with asyncExec's on every sample since
             * these could happen a lot faster than we can refresh.
             */
            if (_cell_updater != this)
            {
                // A stale updater removes itself from the set that notified it.
                metrics.removeMetricSetListener(this);
                return;
            }
            // Only the caller that flips the flag from false to true schedules; for example, ten
            // samples within 400 ms yield a single update, about 400 ms after the first.
            if (_refresh_scheduled.compareAndSet(false, true))
            {
                Control ctrl = _viewer.getControl();
                AsyncUpdater.delayedExecIfNotDisposed(ctrl, _cell_update_refresh_latency, this);
            }
        }

        final CheckboxTableViewer _viewer;
        private final AtomicBoolean _refresh_scheduled = new AtomicBoolean();
    }

    /**
     * Listens to the monitor manager for metric definition changes, re-subscribing the cell
     * updater and coalescing chart replots the same way the updater coalesces refreshes.
     */
    private class SetDefinitionResubscriber implements ServerMonitorListener, Runnable
    {
        SetDefinitionResubscriber(ServerTable table)
        {
            _view = table._view;
        }

        @Override
        public void run()
        {
            _refresh_scheduled.set(false);
            /*
             * Only replot if this adapter is still bound to the provider; it is cleared when the table
             * detaches from this provider.
             */
            if (_resubscriber == this)
                _view.replotCharts();
        }

        @Override
        public void sampleDefinitionChangeReceived(ServerMonitor monitor)
        {
            /* Ignore changes unless this provider's service is the active one */
            if (LiveMetricService.getActiveInstance() != _metric_service)
                return;

            /*
             * Keep the cell updater subscribed to the metric set of the monitor's new definitions.
             */
            final ServerMetricDefinition monitor_definitions = monitor.getCurrentDefinitions();
            // Snapshot of the volatile updater; null means the table has detached, so no
            // subscription is made.
            final TableCellUpdater cell_updater = _cell_updater;
            if ((monitor_definitions != null) && (cell_updater != null))
            {
                _metric_service.subscribeTo(monitor_definitions.getSetId(), cell_updater);
            }

            /*
             * Recreate the plots to align with the new definitions.
             */
            final Control graph_parent = _view._graph_parent;
            // No replot happens without a chart parent; otherwise at most one replot is queued
            // until run clears the flag.
            if ((graph_parent != null) && _refresh_scheduled.compareAndSet(false, true))
            {
                AsyncUpdater.asyncIfNotDisposed(graph_parent, this);
            }
        }

        /**
         * Active service changes need no handling here, since sampleDefinitionChangeReceived
         * already filters on the active service.
         */
        @Override
        public void activeServiceChanged(ServerMonitorManager manager)
        {
        }

        private final ServersView _view;
        private final AtomicBoolean _refresh_scheduled = new AtomicBoolean();
    }
}
