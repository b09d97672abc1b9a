package com.dalvinia.plugin.wpicore.view.engines;

import com.webperfcenter.trainer.controller.engines.CloudEngineConfiguration;
import com.webperfcenter.trainer.controller.engines.EngineActivationListener;
import com.webperfcenter.trainer.controller.engines.EngineConfiguration;
import com.webperfcenter.trainer.controller.engines.EngineMonitor;
import com.dalvinia.datamodel.metrics.MetricSetListener;
import com.dalvinia.datamodel.metrics.loadtest.EngineMetricSetDefinition;
import com.dalvinia.datamodel.metrics.operation.MetricStorageService;
import com.dalvinia.swt.async.AsyncUpdater;

import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.swt.widgets.Control;

/**
 * Updates the table display.
 *
 */
class LiveEngineListUpdater implements EngineActivationListener {

    /**
     * Constructor.
     *
     * @param table The base table, not <code>null</code>.
     * @param dataprovider The driving data provier, not <code>null</code>.
     */
    LiveEngineListUpdater(final EngineTable table, final LiveDataProvider dataprovider) {
        _table = table;
        _data_provider = dataprovider;
    }

    /**
     * Returns the control being updated.
     *
     * @return The control that is the target of update scheduling.
     * 
     */
    protected Control getControl() {
        // Updates are scheduled against the table manager's viewer control, so they are skipped
        // once that control is disposed.
        return _table._table_manager.getViewer().getControl();
    }

    /**
     * Executes the given runnable asynchronously if the control isn't
     * disposed.
     *
     * @param r Not <code>null</code>.
     *
     * @see AsyncUpdater#asyncIfNotDisposed(org.eclipse.swt.widgets.Control, Runnable)
     */
    protected void asyncIfNotDisposed(final Runnable r) {
        AsyncUpdater.asyncIfNotDisposed(getControl(), r);
    }

    /**
     * Returns a runnable for the given configuration that updates its associated
     * UI element.
     *
     * @param config Cannot be <code>null</code>.
     *
     * @return Cannot be <code>null</code>.
     */
    protected EngineActivationUpdater getActivationUpdater(final EngineConfiguration config) {
        // Subclasses can override this to supply a different runnable for each configuration.
        return new EngineActivationUpdater(config);
    }

    @Override
    public void engineActivationStateChanged(final EngineConfiguration config) {
        // The viewer work is not done in the notifying call. It runs later through the control's
        // asynchronous updater, and not at all after the control is disposed.
        asyncIfNotDisposed(getActivationUpdater(config));
    }

    @Override
    public void engineConfigurationAdded(final EngineConfiguration config) {
        // No-op.
    }

    @Override
    public void engineAutoActivationFailed(final EngineConfiguration config,
            final Exception e) {
        // No-op.
    }

    @Override
    public void engineConfigurationRemoved(final EngineConfiguration config) {
        // No-op.
    }

    @Override
    public void engineConfigurationStateChanged(final CloudEngineConfiguration config) {
        // No-op.
    }

    @Override
    public void engineConfigurationStateChangeFailed(
            final CloudEngineConfiguration config, final Exception e) {
        // No-op.
    }

    @Override
    public void engineForcablyDisabled(final EngineConfiguration config,
            final EngineMetricSetDefinition definition, final Exception e) {
        // No-op.
    }

    /**
     * This class ensures the updated configuration is listening to receive new
     * values when its monitor has newly created metric storage.
     */
    class EngineActivationUpdater implements Runnable {

        /**
         * Constructor.
         *
         * @param ec Cannot be <code>null</code>.
         */
        EngineActivationUpdater(final EngineConfiguration ec) {
            _config = ec;
        }

        @Override
        public void run() {
            final CheckboxTableViewer viewer = _table.getViewer();
            // The check box follows the configuration's enabled state.
            viewer.setChecked(_config, _config.isEnabled());
            // Refreshes all column properties, not just the live-updating ones, because activation
            // can change every column.
            viewer.update(_config, EngineTableProvider.COLUMN_PROPERTIES);

            final EngineMonitor monitor = _config.getMonitor();
            // The volatile field is read once. It stays null until the provider has configured its
            // test listeners, and then no subscription is made.
            final MetricSetListener listener = _data_provider._table_updater;
            if ((monitor != null) && (listener != null)) {
                // Uses the same lock as the readers of the live sets, so the definition and the
                // subscription agree.
                synchronized (MetricStorageService.getModificationLock()) {
                    final EngineMetricSetDefinition def = monitor.getActiveEngineDefinitions();
                    // An engine with no active definition is not subscribed. A later activation
                    // change runs this again.
                    if (def != null) {
                        _data_provider._live_service.subscribeTo(def.getSetId(), listener);
                    }
                }
            }
        }

        /** Holds the engine configuration this listens to. Cannot be <code>null</code>. */
        final EngineConfiguration _config;
    }

    /** Holds the engine table. Cannot be <code>null</code>. */
    protected final EngineTable _table;
    /** Holds the underlying driving data provider. Cannot be <code>null</code>. */
    protected final LiveDataProvider _data_provider;
}
