package com.dalvinia.plugin.wpicore.view.engines;

import com.webperfcenter.io.FileInputStreamProvider;
import com.webperfcenter.trainer.controller.engines.CloudEngineConfiguration;
import com.webperfcenter.trainer.controller.engines.EngineActivationListener;
import com.webperfcenter.trainer.controller.engines.EngineConfiguration;
import com.webperfcenter.trainer.controller.engines.EngineConfigurationManager;
import com.webperfcenter.trainer.controller.engines.EngineMonitor;
import com.webperfcenter.trainer.controller.engines.LocalEngineConfiguration;
import com.webperfcenter.trainer.controller.engines.RemoteEngineConfiguration;
import com.webperfcenter.util.Debug;
import com.webperfcenter.util.FileAndConsoleLogger;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.datamodel.metrics.IMetricSet;
import com.dalvinia.datamodel.metrics.ISample;
import com.dalvinia.datamodel.metrics.MetricSetListener;
import com.dalvinia.datamodel.metrics.MetricSetMap;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;
import com.dalvinia.datamodel.metrics.loadtest.EngineMetricSetDefinition;
import com.dalvinia.datamodel.metrics.operation.LiveMetricService;
import com.dalvinia.datamodel.metrics.operation.MetricStorageService;
import com.dalvinia.datamodel.metrics.renderers.PlainContext;
import com.dalvinia.plugin.wpicore.resource.DebugLogStorage;
import com.dalvinia.plugin.wpicore.resource.StorageInputAdapter;
import com.dalvinia.swt.async.AsyncUpdater;
import com.dalvinia.util.Duration;
import com.dalvinia.util.Version;

import java.io.File;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.concurrent.atomic.AtomicBoolean;

import org.eclipse.core.resources.IEncodedStorage;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.ui.IEditorInput;

/**
 * This class is a base class for client mode and loadtest specific providers.
 * What it adds to the {@link EngineDataProvider} base class is a live updating
 * and more extensive data view.
 *
 */
abstract class LiveDataProvider extends EngineDataProvider {

    /**
     * Constructor.
     */
    LiveDataProvider() {
        // Binds to whichever live metric service is active when the provider is built, and takes
        // its test from that service.
        this(LiveMetricService.getActiveInstance());
    }

    /**
     * Private base constructor.
     *
     * @param service Cannot be <code>null</code>.
     */
    private LiveDataProvider(final LiveMetricService service) {
        // The service must be non-null here, because the test passed to the base class is read
        // from it before the field is set.
        super(service.getTest());
        _live_service = service;
    }

    @Override
    public String getText(final Object obj, final int column_index) {
        // Any column that no case below maps stays at this value, e.g. column 2, which reaches the
        // inner switch with no metric definition.
        String result = EngineTableProvider.NA;
        final EngineConfiguration config = (EngineConfiguration) obj;
        switch (column_index) {
        case 0:
            result = config.getEngineName();
            break;
        case 9:
            final Version version = config.getVersion();
            if (version != null) {
                result = version.toString();
            }
            break;
        case 10: {
            final EngineMonitor monitor = config.getMonitor();
            if (monitor != null) {
                final long ping_nanos = monitor.getPingNanos();
                // A negative ping is how the monitor marks an engine that stopped answering.
                if (ping_nanos < 0) {
                    result = TextFactory.getText("Nonresponsive");
                } else {
                    // Three divisions by 1E3 turn nanoseconds into seconds, e.g. 250,000,000 ns
                    // renders as 0.25 in the default locale's number format.
                    result = NumberFormat.getInstance().format(ping_nanos / 1E3 / 1E3 / 1E3);
                }
            } else {
                result = "";
            }
            break;
        }
        // Column 1 has to stay directly above default. Disabled engines break out with their
        // description, and enabled ones fall through to read the status metric.
        case 1:
            if (!config.isEnabled()) {
                result = config.getStatusDescription();
                break;
            }
            // Enabled engines show their reported status metric below.
        default: {
            // Holding the storage modification lock keeps the monitor's definition, the live set
            // and its last sample consistent while they are read together.
            synchronized (MetricStorageService.getModificationLock()) {
                final EngineMonitor monitor = config.getMonitor();
                // Each link in this chain may be missing. A missing link leaves the column at the
                // not-available text instead of throwing.
                final EngineMetricSetDefinition edef = (monitor != null) ? monitor.getActiveEngineDefinitions() : null;
                final IMetricSet samples = (edef != null) ? _live_service.getLiveSetMap().getSet(edef.getSetId()) : null;
                final ISample last_sample = (samples != null) ? samples.getLastSample() : null;
                PredefinedMetricDefinition def = null;

                switch (column_index) {
                case 1:
                    def = PredefinedMetricDefinition.ENGINE_STATUS;
                    break;
                case 3:
                    def = PredefinedMetricDefinition.ENGINE_USERS;
                    break;
                case 4:
                    def = PredefinedMetricDefinition.ENGINE_TOTAL_CAP;
                    break;
                case 5:
                    def = PredefinedMetricDefinition.CPU_PCT;
                    break;
                case 6:
                    def = PredefinedMetricDefinition.VM_MEMORY_PCT;
                    break;
                case 7:
                    def = PredefinedMetricDefinition.MEMORY_PCT;
                    break;
                case 8:
                    def = PredefinedMetricDefinition.DISK_PCT_IOTIME;
                    break;
                }
                if ((def != null) && (edef != null) && (last_sample != null)) {
                    final int defindex = edef.findDefinitionIndex(def);
                    // A metric that this engine's definition does not carry gives -1 and leaves
                    // the column unchanged.
                    if (defindex >= 0) {
                        result = def.getRenderer().render(last_sample.getMetric(defindex), PlainContext.INSTANCE);
                    }
                }
            }
        }
        }
        return result;
    }

    @Override
    public MetricSetMap getMetricSetMap() {
        return _live_service.getLiveSetMap();
    }

    @Override
    public int lookupActivityIndex(final Object element) {
        // Iterates a copy of the playback engine list, so the returned index refers to that
        // snapshot. Matching is by identity, not equals.
        final ListIterator<EngineMonitor> li = new ArrayList<EngineMonitor>(
                _config_manager.getPlaybackManager().getEngineList()).listIterator();
        while (li.hasNext()) {
            if (li.next().getConfiguration() == element) {
                // After next(), previousIndex() is the position of the element just matched.
                return li.previousIndex();
            }
        }
        return -1;
    }

    /**
     * Creates a live engine list updated instance specific to this provider.
     *
     * @param parent Cannot be <code>null</code>.
     *
     * @return Cannot be <code>null</code>.
     */
    protected abstract LiveEngineListUpdater createEngineListUpdater(EngineTable parent);

    /**
     * Subscribes the table updater to the test's engine metric sets and
     * registers the engine activation listener.
     *
     * @param parent Not <code>null</code>.
     */
    private void configureTestListeners(final EngineTable parent) {
        // The updater has to exist before the activation listener is created, because activation
        // updates read it to subscribe newly active engines.
        _table_updater = new TableUpdater(parent.getViewer());
        synchronized (MetricStorageService.getModificationLock()) {
            for (final EngineMetricSetDefinition emsd :
                    _result.getDefinition().getEngineDefinition().getEngineList()) {
                // Null entries in the test's engine list are skipped.
                if (emsd != null) {
                    _live_service.subscribeTo(emsd.getSetId(), _table_updater);
                }
            }
        }

        _activation_listener = createEngineListUpdater(parent);
        _config_manager.addListener(_activation_listener);
    }

    /**
     * This class listens to engine metric sets and updates the enabled engine
     * configurations in the viewer when a sample gets added. This refresh is
     * delayed at least 300 milliseconds after a notification occurs. Therefore,
     * if the service sends multiple notifications in that timespan, only one
     * render of the table can result.
     */
    private class TableUpdater implements MetricSetListener, Runnable {

        /**
         * Constructor.
         *
         * @param ctv The viewer this is to update. Cannot be <code>null</code>.
         */
        TableUpdater(final CheckboxTableViewer ctv) {
            _viewer = ctv;
        }

        /**
         * Implements {@link MetricSetListener#sampleAdded(IMetricSet, ISample)}.
         * This sets up an update of the table columns at a later time.
         */
        @Override
        public void sampleAdded(final IMetricSet metrics, final ISample sample) {
            // Only the first sample after a refresh schedules one. Later samples inside the 300 ms
            // window are absorbed by that pending refresh.
            if (_scheduled.compareAndSet(false, true)) {
                AsyncUpdater.delayedExecIfNotDisposed(_viewer.getControl(),
                        _table_refresh_latency, this);
            }
        }

        /**
         * Implements {@link Runnable#run()}. Called by the UI thread. This updates
         * the table's engine configuration values.
         */
        @Override
        public void run() {
            // The flag is cleared before the update, so a sample that arrives during the update
            // schedules a new refresh and is not lost.
            _scheduled.set(false);
            _viewer.update(getEnabledConfigurations(), EngineTableProvider.UPDATING_PROPERTIES);
        }

        /** Holds <code>true</code> if a table refresh event as been scheduled. */
        private final AtomicBoolean _scheduled = new AtomicBoolean(false);
        /** Holds the viewer to update. Cannot be <code>null</code>. */
        private final CheckboxTableViewer _viewer;
        /** Holds the minimum delay from when an event occurs to when an update actually takes place. */
        private final Duration _table_refresh_latency = new Duration(300, Duration.Unit.MILLISECONDS);
    }

    /**
     * Registers a listener that tells the view whether any table elements are
     * selected.
     *
     * @param parent Cannot be <code>null</code>.
     */
    private void configureViewListeners(final EngineTable parent) {
        _selection_listener = new ISelectionChangedListener() {
            @Override
            public void selectionChanged(final SelectionChangedEvent event) {
                // An empty selection reports false.
                parent._view.hasElementsSelected(!event.getSelection().isEmpty());
            }
        };
        parent.getViewer().addSelectionChangedListener(_selection_listener);
    }

    /**
     * Sets up or updates the view from its current state. This method may be
     * called multiple times.
     *
     * @param parent Cannot be <code>null</code>.
     */
    protected void refreshView(final EngineTable parent) {
        // The hideable columns are shown again before the base class attaches.
        parent._table_manager.getColumnManager().showColumns(EngineTableProvider.HIDEABLE_COLUMNS);
        // This must call the base attachTo. This class's attachTo calls refreshView, so calling it
        // here would recurse without end.
        super.attachTo(parent);
        final CheckboxTableViewer viewer = parent.getViewer();
        updateCheckedState(viewer);
        final boolean modifiable = allowViewModifications();
        // A read-only provider grays every row, and the same flag drives both view settings.
        viewer.setAllGrayed(!modifiable);
        parent._view.setModifiable(modifiable, modifiable);
    }

    /**
     * Subclasses must override to adjust the checked state of elements to match
     * perceived enabled state of available engines.
     *
     * @param viewer Cannot be <code>null</code>.
     */
    abstract void updateCheckedState(CheckboxTableViewer viewer);

    /**
     * Returns all enabled engine configurations. This method examines the
     * resource configuration manager directly and therefore won't immediately
     * respect changes to the checked state of elements.
     *
     * @return Should be treated as read-only. Cannot be <code>null</code>.
     */
    protected EngineConfiguration[] getEnabledConfigurations() {
        // Copies the playback list, so the array does not follow later changes to the manager's
        // list.
        final List<EngineMonitor> list = new ArrayList<EngineMonitor>(
                _config_manager.getPlaybackManager().getEngineList());
        final List<EngineConfiguration> result = new ArrayList<EngineConfiguration>();
        for (final EngineMonitor m : list) {
            result.add(m.getConfiguration());
        }
        return result.toArray(new EngineConfiguration[result.size()]);
    }

    @Override
    public void attachTo(final EngineTable parent) {
        // Listeners are registered before the first refresh, so samples that arrive during setup
        // still reach the table.
        configureTestListeners(parent);
        configureViewListeners(parent);
        refreshView(parent);
    }

    @Override
    public void destroy(final EngineTable parent) {
        // Only the selection listener is removed here. Metric subscriptions and the activation
        // listener are released in resetScheduled.
        parent.getViewer().removeSelectionChangedListener(_selection_listener);
    }

    @Override
    public void resetScheduled() {
        _config_manager.removeListener(_activation_listener);
        synchronized (MetricStorageService.getModificationLock()) {
            for (final EngineMetricSetDefinition emsd :
                    _result.getDefinition().getEngineDefinition().getEngineList()) {
                if (emsd != null) {
                    _live_service.unsubscribeFrom(emsd.getSetId(), _table_updater);
                }
            }
        }
    }

    @Override
    public boolean isEngineEnabled(final Object element) {
        return ((EngineConfiguration) element).isEnabled();
    }

    @Override
    public String getNameTooltip(final Object item) {
        if (item instanceof RemoteEngineConfiguration) {
            // Remote engines show their address as the tooltip.
            return ((RemoteEngineConfiguration) item)._address.toString();
        }
        if (item instanceof CloudEngineConfiguration) {
            return ((CloudEngineConfiguration) item).getTooltip();
        }
        // Null means no tooltip. getDiagnosticLog then uses the engine name instead.
        return null;
    }

    @Override
    public IEditorInput getDiagnosticLog(final Object element) {
        final EngineConfiguration config = (EngineConfiguration) element;
        final String name = config.getEngineName();
        final IEncodedStorage storage;
        if (config instanceof LocalEngineConfiguration) {
            // A local engine's log is this process's own debug log file, which requires Debug.log
            // to be a FileAndConsoleLogger. Without a file, no log can be shown.
            final File diaglog = ((FileAndConsoleLogger) Debug.log).getLogFile();
            if (diaglog == null) {
                return null;
            }
            storage = new DebugLogStorage(name, new FileInputStreamProvider(diaglog));
        } else {
            final EngineMonitor monitor = config.getMonitor();
            // A non-local engine without a monitor has no log source, so the result is null.
            if (monitor == null) {
                return null;
            }
            storage = new LiveEngineLogStorage(name, monitor);
        }
        String tooltip = getNameTooltip(element);
        if (tooltip == null) {
            tooltip = name;
        }
        return new StorageInputAdapter(storage, tooltip);
    }

    /**
     * Subclasses must override to return <code>true</code> if engines can be
     * modified, <code>false</code> otherwise.
     *
     * @return See above.
     */
    protected abstract boolean allowViewModifications();

    /** Holds the shared instance. */
    protected final EngineConfigurationManager _config_manager = EngineConfigurationManager.INSTANCE;
    /** Holds the associated service. Cannot be <code>null</code>. */
    protected final LiveMetricService _live_service;
    /** Used to listen to engine activations. */
    private EngineActivationListener _activation_listener = null;
    /** Used to listen to selection changes in the viewer. */
    private ISelectionChangedListener _selection_listener = null;
    /** Used to keep the engine table up-to-date. */
    protected volatile MetricSetListener _table_updater = null;
}
