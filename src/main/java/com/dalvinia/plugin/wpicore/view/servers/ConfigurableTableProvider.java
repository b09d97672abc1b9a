/*
 * Supplies a server table with every configuration held by the manager, enabled or not, and lets
 * the user edit them. The cell modifier edits only the type column: it maps the combo value 0 or 1
 * to advanced mode off or on, then refreshes the table. Attaching registers a listener on the
 * manager that, on the UI thread, re-checks the row and replots charts when a configuration's
 * state changes; detaching removes that listener and then saves the configurations. Turning a row
 * on runs the enable on a background thread while the checkbox is grayed, whereas turning it off
 * disables at once.
 */
package com.dalvinia.plugin.wpicore.view.servers;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.servers.ServerMonitorConfiguration;
import com.dalvinia.servers.ServerMonitorConfigurationListener;
import com.dalvinia.servers.ServerMonitorType;
import com.dalvinia.swt.async.AsyncUpdater;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.ICellModifier;
import org.eclipse.swt.widgets.TableItem;

/**
 * Implementation of {@link LiveTableProvider} for table inputs that are modifiable and
 * require the listing of all configurations regardless of enabled state in viewers.
 */
class ConfigurableTableProvider extends LiveTableProvider
{
    @Override
    public Object[] getElements()
    {
        // Lists all configurations, not only enabled ones, so disabled hosts stay visible and can
        // be toggled.
        return _manager.getConfigurations().toArray();
    }
    
    @Override
    public boolean isModifiable()
    {
        return true;
    }

    @Override
    public ICellModifier getCellModifier(final ServerTable table)
    {
        return new ICellModifier()
        {
            public boolean canModify(Object element, String property)
            {
                // Only the type property is editable, and only for configurations that report
                // advanced capability.
                return "type".equals(property) && ((ServerMonitorConfiguration)element).isAdvancedCapable();
            }
            
            public Object getValue(Object element, String property)
            {
                // Converts the type to the combo index the type editor works with: 1 when the type
                // requires a license, otherwise 0.
                ServerMonitorType type = ((ServerMonitorConfiguration)element).getServerMonitorType();
                if (type.requiresLicense())
                    return 1;
                return 0;
            }
            
            public void modify(Object element, String property, Object value)
            {
                // The element may arrive as the TableItem rather than the model object, so it is
                // unwrapped to its data first; anything that is not a configuration is ignored.
                if (element instanceof TableItem)
                    element = ((TableItem)element).getData();
                if (!(element instanceof ServerMonitorConfiguration))
                    return;
                boolean changed = false;
                // A value other than 0 or 1 leaves the mode untouched, but the list is still
                // refreshed below.
                if (new Integer(0).equals(value))
                    ((ServerMonitorConfiguration)element).setAdvancedMode(false);
                else if (new Integer(1).equals(value))
                {
                    ((ServerMonitorConfiguration)element).setAdvancedMode(true);
                    changed |= true;
                }
                table.refreshList();
            }
        };
    }
    
    @Override
    public CellEditor[] getCellEditors(ServerTable table)
    {
        // One slot per column property; only index 2, the type column, gets an editor and the
        // other slots are left null.
        CellEditor[] result = new CellEditor[ServerTable.COLUMN_PROPERTIES.length];
        result[2] = table.getTypeEditor();
        return result;
    }

    @Override
    public void attachTo(ServerTable target)
    {
        // The base attach runs first; then a synchronizer bound to this table is registered so
        // manager events reach it.
        super.attachTo(target);
        _monitor_listener = new ConfigurationListSynchronizer(target);
        _manager.addListener(_monitor_listener);
    }
    
    @Override
    public void detachFrom(ServerTable target)
    {
        // The listener is removed before the base detach, and the configurations are saved last.
        _manager.removeListener(_monitor_listener);
        super.detachFrom(target);
        _manager.saveConfiguration();
    }
    
    /**
     * Implements <code>processEnableChangeRequest()</code> by enabling the configuration on a
     * background thread so that the UI remains responsive.
     * This implementation grays out the checkbox before kicking off the background activation
     * operation, and then sets the check box and / or pops up the error dialog (if the enable fails)
     * when the operation completes.
     */
    @Override
    protected void processEnableChangeRequest(ServerTable table, Object element, boolean target_state)
    {
        ServerMonitorConfiguration config = (ServerMonitorConfiguration)element;
        // Disabling happens at once on the calling thread; only enabling goes to the background.
        if (!target_state)
        {
            config.disable();
            return;
        }
        
        final CheckboxTableViewer viewer = table.getViewer();
        // Graying marks the row as pending until one of the callbacks below clears it.
        viewer.setGrayed(config, true);
        BackgroundConfigurationEnabler.backgroundEnableConfiguration(viewer.getControl(), 
        new BackgroundMonitorEnableRequest()
        {
            @Override
            public ServerMonitorConfiguration getConfiguration()
            {
                return config;
            }

            @Override
            public void monitorEnableFailed(String message, Exception cause)
            {
                // On failure the message is shown, then the checkbox is reset to the
                // configuration's actual enabled state and un-grayed.
                MessageDialog.openError(
                        viewer.getControl().getShell(),
                        TextFactory.getText("ServerTable.error_title"),
                        message);
                viewer.setChecked(config, config.isEnabled());
                viewer.setGrayed(config, false);
            }

            @Override
            public void monitorEnabled()
            {
                // On success only the gray state is cleared here; the check mark is left as it is.
                viewer.setGrayed(config, false);
            }
        });    
    }

    private ServerMonitorConfigurationListener _monitor_listener;

    /**
     * Forwards manager configuration events to the table, running each one on the UI thread
     * through the viewer's control unless that control is disposed.
     */
    private class ConfigurationListSynchronizer implements ServerMonitorConfigurationListener
    {
        ConfigurationListSynchronizer(ServerTable table)
        {
            _table = table;
        }
        
        private void async(Runnable runnable)
        {
            AsyncUpdater.asyncIfNotDisposed(_table.getViewer().getControl(), runnable);
        }
        
        public void configurationAdded(final ServerMonitorConfiguration config)
        {
            async(new Runnable() 
            {
                public void run()
                {
                }
            });
        }
        
        public void configurationRemoved(final ServerMonitorConfiguration config)
        {
            async(new Runnable()
            {
                public void run()
                {
                }
            });
        }
        
        public void configurationStateChanged(final ServerMonitorConfiguration config)
        {
            async(new Runnable() 
            {
                public void run()
                {
                    _table.getViewer().setChecked(config, config.isEnabled());
                    // Update any plots already displayed on the page
                    _table._view.replotCharts();
                }
            });
            // Runs on the notifying thread rather than in the runnable, so a configuration that
            // has just become enabled gets a cell-update subscription; attachCellUpdateListener
            // skips disabled ones.
            attachCellUpdateListener(config);
        }

        final ServerTable _table;
    }

}
