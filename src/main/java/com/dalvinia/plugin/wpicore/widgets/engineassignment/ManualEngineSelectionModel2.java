/*
 * Holds which engines are selected for a manual engine assignment: one local engine plus remote
 * engines ordered by address. It is seeded from saved assignment rules or from none, then merged
 * with the configurations EngineConfigurationManager currently holds. A manager listener keeps the
 * model current as configurations are added, removed or fail to auto-activate, and fires a model
 * change for each. Checking or unchecking an engine also enables or disables its live
 * configuration, and the first state seen for each configuration is recorded so
 * cancelChangesToActiveEngineConfigurations can restore it. Call dispose to unhook the manager
 * listener.
 */
package com.dalvinia.plugin.wpicore.widgets.engineassignment;

import com.webperfcenter.trainer.controller.engines.CloudEngineConfiguration;
import com.webperfcenter.trainer.controller.engines.ConfigurationEnableTask;
import com.webperfcenter.trainer.controller.engines.EngineActivationListener;
import com.webperfcenter.trainer.controller.engines.EngineConfiguration;
import com.webperfcenter.trainer.controller.engines.EngineConfigurationManager;
import com.webperfcenter.trainer.controller.engines.LocalEngineConfiguration;
import com.webperfcenter.trainer.controller.engines.RemoteEngineConfiguration;
import com.webperfcenter.trainer.model.engines.DisableAllRule;
import com.webperfcenter.trainer.model.engines.EngineAssignmentConfiguration;
import com.webperfcenter.trainer.model.engines.EngineAssignmentConfigurationBuilder;
import com.webperfcenter.trainer.model.engines.EngineAssignmentRule;
import com.webperfcenter.trainer.model.engines.LocalEngineAssignmentRule;
import com.webperfcenter.trainer.model.engines.ManualEngineRule;
import com.dalvinia.datamodel.metrics.loadtest.EngineMetricSetDefinition;
import com.dalvinia.swt.async.AsyncProxy;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.eclipse.ui.PlatformUI;

class ManualEngineSelectionModel2 extends AbstractManualEngineModel {

    /**
     * With no rules, unknown engines are not disabled, so each current engine's selection copies
     * its configuration's enabled state.
     */
    public static ManualEngineSelectionModel2 createForActiveEngines() {
        return new ManualEngineSelectionModel2(Collections.<EngineAssignmentRule>emptyList());
    }
    
    public static ManualEngineSelectionModel2 createForSavedConfiguration(EngineAssignmentConfiguration config) {
        return new ManualEngineSelectionModel2(config.getRules());
    }
    
    /**
     * A DisableAllRule makes unlisted engines start unselected and defaults the local engine to
     * disabled. A LocalEngineAssignmentRule overrides that default, and the last such rule wins.
     */
    private ManualEngineSelectionModel2(List<EngineAssignmentRule> rules) {
        _disable_unknown_engines = rules.contains(DisableAllRule.INSTANCE);
        
        Boolean local_engine_specific_state = null;
        if (_disable_unknown_engines)
            local_engine_specific_state = Boolean.FALSE;
        
        for (EngineAssignmentRule rule: rules) {
            if (rule instanceof ManualEngineRule) {
                ManualEngineRule mer = (ManualEngineRule) rule;
                // Saved engines get assignments even before any configuration exists for them;
                // registerEngine attaches the configuration later.
                RemoteEngineAssignment assignment = _engine_map.getAssignment(mer.getAddress(), true);
                assignment.setEnabled(mer.getEnabled());
                _remote_engines.add(assignment);
            } else if (rule instanceof LocalEngineAssignmentRule) {
                LocalEngineAssignmentRule lear = (LocalEngineAssignmentRule) rule;
                local_engine_specific_state = lear.getEnabled();
            } 
        }
        
        // The listener is wrapped by AsyncProxy with the workbench display before it is handed to
        // the manager.
        _listener = AsyncProxy.createAsyncProxy(PlatformUI.getWorkbench().getDisplay(), new EngineActivationListener() {

            @Override
            public void engineForcablyDisabled(EngineConfiguration config, EngineMetricSetDefinition definition, Exception e) {
            }

            @Override
            public void engineConfigurationStateChanged(CloudEngineConfiguration config) {
                
            }

            @Override
            public void engineConfigurationStateChangeFailed(CloudEngineConfiguration config, Exception e) {
                
            }

            @Override
            public void engineConfigurationRemoved(EngineConfiguration config) {
                SingleEngineAssignmentSelection assignment = getEngineAssignment(config);
                if (assignment instanceof RemoteEngineAssignment) {
                    RemoteEngineAssignment rea = (RemoteEngineAssignment) assignment;
                    rea.setConfiguration(null);
                    // An enabled engine stays in the model without a configuration so its
                    // selection is kept; a disabled one is dropped.
                    if (!rea.getEnabled())
                        removeConfiguration(rea);
                    fireModelChanged();
                }
            }

            @Override
            public void engineConfigurationAdded(EngineConfiguration config) {
                // Registering without sync means an assignment that already exists for that
                // address keeps its selection.
                registerEngine(config, false);
                fireModelChanged();
            }

            @Override
            public void engineAutoActivationFailed(EngineConfiguration config, Exception e) {
                SingleEngineAssignmentSelection assignment = getEngineAssignment(config);
                if (assignment == null)
                    return;
                // Reached when an enable submitted by updateEngineCheckState fails, because that
                // task asks for failure notification. The engine is then unchecked.
                assignment.setEnabled(false);
                fireModelChanged();
            }

            @Override
            public void engineActivationStateChanged(EngineConfiguration config) {
                
            }
        }, EngineActivationListener.class);
        
        // The listener is added before existing configurations are registered. Registering the
        // same configuration twice only reattaches it to the same assignment.
        EngineConfigurationManager.INSTANCE.addListener(_listener);
        
        for (EngineConfiguration ec: EngineConfigurationManager.INSTANCE.getConfigurations()) {
            // For example, when loaded with a DisableAllRule, engines not named in the rules keep
            // their unselected state instead of copying their configuration's flag.
            registerEngine(ec, !_disable_unknown_engines);
        }
        
        // Applied after registration so that a saved local-engine state wins over any sync from
        // the local configuration.
        if (local_engine_specific_state != null)
            _local_engine.setEnabled(local_engine_specific_state);
    }

    @Override
    public void dispose() {
        EngineConfigurationManager.INSTANCE.removeListener(_listener);
        super.dispose();
    }

    /**
     * Unlike registerEngine, this never creates an assignment. It returns null for an unknown
     * remote address and for other configuration types.
     */
    SingleEngineAssignmentSelection getEngineAssignment(EngineConfiguration ec) {
        if (ec instanceof LocalEngineConfiguration)
            return _local_engine;
        if (ec instanceof RemoteEngineConfiguration) {
            RemoteEngineConfiguration rec = (RemoteEngineConfiguration) ec;
            return _engine_map.getAssignment(rec.getAddress(), false);
        }
        return null;
    }

    /**
     * This will register the engines and merge in the provided state.
     */
    @Override
    public void addEngines(EngineConfiguration[] configs, boolean state) {
        // Unsupported configuration types yield null and are skipped.
        for (EngineConfiguration ec: configs) {
            SingleEngineAssignmentSelection selection = registerEngine(ec, false);
            if (selection != null)
                selection.setEnabled(state);
        }
        fireModelChanged();
    }

    /**
     * This will register a particular engine at this moment.
     * If sync_enabled is true, then alter this engine to match the floating state.
     */
    SingleEngineAssignmentSelection registerEngine(EngineConfiguration ec, boolean sync_enabled) {
        SingleEngineAssignmentSelection assignment;
        if (ec instanceof LocalEngineConfiguration)
            assignment = _local_engine;
        else if (ec instanceof RemoteEngineConfiguration) {
            RemoteEngineConfiguration rec = (RemoteEngineConfiguration) ec;
            // Looks up or creates the assignment for the address and attaches the live
            // configuration. The TreeSet keeps remote engines in address order without duplicates.
            RemoteEngineAssignment rea = _engine_map.getAssignment(rec.getAddress(), true);
            rea.setConfiguration(rec);
            if (!_remote_engines.contains(rea))
                _remote_engines.add(rea);
            assignment = rea;
        } else
            return null;
        
        if (sync_enabled)
            assignment.setEnabled(ec.isEnabled());
        
        return assignment;
    }

    @Override
    public List<SingleEngineAssignmentSelection> getAllEngines() {
        // Remote engines come in address order and the local engine is always last.
        // getEnabledEngines keeps that order, so ManualEngineSelectionTable unchecks the local
        // engine first when it lowers the count.
        List<SingleEngineAssignmentSelection> all = new ArrayList<SingleEngineAssignmentSelection>(_remote_engines.size() + 1);
        all.addAll(_remote_engines);
        all.add(_local_engine);
        return all;
    }
    
    @Override
    public List<SingleEngineAssignmentSelection> getEnabledEngines() {
        List<SingleEngineAssignmentSelection> all = new ArrayList<SingleEngineAssignmentSelection>(_remote_engines.size() + 1);
        for (RemoteEngineAssignment assignment: _remote_engines) {
            if (assignment.getEnabled())
                all.add(assignment);
        }
        if (_local_engine.getEnabled())
            all.add(_local_engine);
        return all;
    }
    
    @Override
    public void updateEngineCheckState(SingleEngineAssignmentSelection selection, boolean checked) {
        super.updateEngineCheckState(selection, checked);
        
        EngineConfiguration config = selection.getConfiguration();
        if (config == null)
            return;
        
        // Only the first state seen for a configuration is kept, so repeated toggles still restore
        // the original.
        registerPreExistantState(config, config.isEnabled());
        
        if (checked) {
            // Enabling runs as a manager task that reports failure to automatic-enable listeners;
            // disabling is done directly.
            ConfigurationEnableTask task = new ConfigurationEnableTask(config);
            task.setNotifyAutomaticEnableListenersOnFailure(true);
            
            EngineConfigurationManager.INSTANCE.submitEngineTask(task);
        } else {
            config.disable();
        }
    }
    
    private void registerPreExistantState(EngineConfiguration config, boolean oldstate) {
        if (!_preexistant_enablement_states.containsKey(config))
            _preexistant_enablement_states.put(config, oldstate);
    }
    
    public boolean getDisableUnknownEngines() {
        return _disable_unknown_engines;
    }
    
    public void setDisableUnknownEngines(boolean disable) {
        _disable_unknown_engines = disable;
    }
    
    public void cancelChangesToActiveEngineConfigurations() {
        // Replays each recorded original state; re-enables are submitted with failure notification
        // turned off.
        for (Map.Entry<EngineConfiguration, Boolean> me: _preexistant_enablement_states.entrySet()) {
            EngineConfiguration ec = me.getKey();
            boolean enabled = me.getValue().booleanValue();
            if (enabled) {
                ConfigurationEnableTask task = new ConfigurationEnableTask(ec);
                task.setNotifyAutomaticEnableListenersOnFailure(false);
                EngineConfigurationManager.INSTANCE.submitEngineTask(task);
            } else
                ec.disable();
        }
    }

    @Override
    public void configure(EngineAssignmentConfigurationBuilder builder) {
        for (SingleEngineAssignmentSelection engine: getAllEngines()) {
            // When unknown engines are disabled, every engine writes its rule. Otherwise, engines
            // that match their active configuration are left out.
            if (!_disable_unknown_engines && !engine.isDifferentFromActiveConfiguration())
                continue;
            
            engine.configure(builder);
        }
        builder.setDisableOtherEngines(_disable_unknown_engines);
    }

    /**
     * Removes the assignment under all its keys and from the ordered set, so a later lookup of
     * that address creates a fresh one.
     */
    void removeConfiguration(RemoteEngineAssignment assignment) {
        _engine_map.removeAssignment(assignment);
        _remote_engines.remove(assignment);
    }
    
    private final Set<RemoteEngineAssignment> _remote_engines = new TreeSet<RemoteEngineAssignment>(RemoteEngineAssignment.addressComparator());
    /**
     * Original enabled state per live configuration, filled on the first change made through
     * updateEngineCheckState.
     */
    private final Map<EngineConfiguration, Boolean> _preexistant_enablement_states = new HashMap<EngineConfiguration, Boolean>();
    private boolean _disable_unknown_engines;
    private final ManualEngineMap _engine_map = new ManualEngineMap();
    private final LocalEngineAssignment _local_engine = new LocalEngineAssignment();
    private final EngineActivationListener _listener;
}
