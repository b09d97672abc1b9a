package com.dalvinia.plugin.wpicore.performance;

import com.webperfcenter.util.DateUtil;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.datamodel.goals.DurationGoal;
import com.dalvinia.datamodel.goals.DurationGoalProvider;
import com.dalvinia.plugin.wpicore.widgets.duration.DurationWidget;
import com.dalvinia.realbrowsers.model.testcase.ITestcase;
import com.dalvinia.swt.events.ControlEnableSynchronizer;
import com.dalvinia.util.CollectionUtils;
import com.dalvinia.util.Duration;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.help.IWorkbenchHelpSystem;

/**
 * This selector control allows for the selection of an {@link DurationGoal}.  Valid
 * selections are:
 *   - use default goal of its container
 *   - use no goal
 *   - use a custom goal
 *
 * @param <T> - the type of object whose goal is being edited
 * @param <G> - the type of goal being returned
 */
public class DurationGoalSelector<T, G extends DurationGoal> {

    /**
     * Builds three radio buttons (default, none, custom) plus a duration field for the custom
     * value. The field never goes below 1 and starts at four seconds.
     */
    public DurationGoalSelector(Composite parent, DurationGoalProvider<T,G> provider) {
        _goal_provider = provider;
        
        _control = new Composite(parent, SWT.NONE);
        _control.setLayout(new GridLayout());
        GridDataFactory gdf = GridDataFactory.swtDefaults();
        
        _use_default = new Button(_control, SWT.RADIO);
        _use_default.setText(TextFactory.getText("PerformanceGoalSelector.use_default_goal"));
        gdf.applyTo(_use_default);
        
        _use_none = new Button(_control, SWT.RADIO);
        _use_none.setText(TextFactory.getText("No_goal"));
        gdf.applyTo(_use_none);
        
        _use_custom = new Button(_control, SWT.RADIO);
        _use_custom.setText(TextFactory.getText("PerformanceGoalSelector.custom_goal"));
        gdf.applyTo(_use_custom);
        
        _custom_goal = new DurationWidget(_control, SWT.NONE);
        _custom_goal.setMinimumScalarValue(1);
        _custom_goal.setSelection(INITIAL_GOAL_DURATION);
        gdf.indent(25,0).applyTo(_custom_goal);
        ControlEnableSynchronizer.synchronize(_use_custom, _custom_goal, false);
        
        IWorkbenchHelpSystem help_system = PlatformUI.getWorkbench().getHelpSystem();
        help_system.setHelp(_control, "com.dalvinia.analyzer.help.performance_goal");
    }
    
    /**
     * Set the current selection from the custom goals of the given objects.  The widget
     * only accepts a single value.  If the objects do not agree on one kind of selection
     * (default, none or custom), the default goal is selected.  If several custom goals
     * are present, one of them is chosen arbitrarily to initialize the custom goal.
     * 
     * @param testcase - the testcase whose default goal is shown and used as fallback.
     * @param objects - the list of objects whose goals are being tracked.  This may be a single object
     *        or may be a multiple-selection of similar objects.
     */
    public void setSelection(ITestcase testcase, final Collection<T> objects) {
        boolean hasdefault = false;
        boolean hasnone = false;
        Set<DurationGoal> custom_goals = new HashSet<DurationGoal>();
        // A null custom goal means the object uses the default. A no-op goal means "no goal".
        // Equal custom goals collapse in the set, so several objects sharing one goal still count
        // as one.
        for (T entity : objects) {
            G goal = _goal_provider.getCustomGoal(entity);
            if (goal == null) {
                hasdefault = true;
            }
            else if (goal.isNoOp()) {
                hasnone = true;
            }
            else {
                custom_goals.add(goal);
            }
        }
        boolean hascustom = !custom_goals.isEmpty();
        
        // This is false when none or exactly two of the flags are set. An empty collection sets
        // none of them, so it also ends up on "default".
        if (!(hasnone ^ hasdefault ^ hascustom)) {
            // If there are no valid selections or multiple valid, revert to 
            // default
            hasnone = false;
            hasdefault = true;
            hascustom = false;
        }

        _use_none.setSelection(hasnone);
        _use_default.setSelection(hasdefault);
        _use_custom.setSelection(hascustom);
        
        // The duration field is enabled only when custom is the resulting selection.
        _custom_goal.setEnabled(hascustom);
        
        _default_goal = _goal_provider.getDefaultGoal(testcase);

        String default_label = TextFactory.getText("PerformanceGoalSelector.use_default_goal");
        if (_default_goal != null) {
            String goal;
            if (_default_goal.isNoOp()) {
                goal = TextFactory.getText("No_goal");
            }
            else {
                goal = DateUtil.toDurationString(_default_goal.getMaxDuration(), 2);
            }
            
            // Example: with a non-no-op default, the label gains the duration in parentheses. With
            // a no-op default, it shows the "no goal" text instead.
            default_label = default_label + " (" + goal + ")";
        }
        _use_default.setText(default_label);
        
        // choose which goal to initialize custom goal to, if not using it
        DurationGoal custom_goal = null;
        // With no custom goals, the field is preloaded from the default goal, so switching to
        // custom starts from it. A null or no-op value leaves the field at its previous value.
        if (custom_goals.isEmpty()) {
            custom_goal = _default_goal;
        }
        else {
            custom_goal = CollectionUtils.first(custom_goals);
        }
        if (custom_goal != null && !custom_goal.isNoOp()) {
            // set goal if custom, custom will be used, or default is good
            _custom_goal.setSelection(Duration.millisecondsToDuration(custom_goal.getMaxDuration()));
        }
    }
    
    /**
     * Get the root control of this widget.
     */
    public Control getControl() { 
        return _control;
    }
    
    /**
     * Get the current selection for this control.  Will return {@code null} if 
     * the default is selected, a no-duration goal if no goal was selected, 
     * or else the selected goal.
     */
    public G getSelection() {
        // Checks run in this order. If none of the buttons is selected, an IllegalStateException
        // is thrown.
        if (_use_default.getSelection()) {
            return null;
        }
        else if (_use_none.getSelection()) {
            return _goal_provider.createNoDurationGoal();
        }
        else if (_use_custom.getSelection()) {
            // Milliseconds are narrowed to int, matching the goal's int duration.
            return _goal_provider.createDurationGoal((int)_custom_goal.getSelection().toMilliSeconds());
        }
        throw new IllegalStateException("no valid selection");
    }
    
    /**
     * Return whether or not the selection is completely valid.
     */
    public boolean hasValidSelection() {
        boolean oncustom = _use_custom.getSelection();
        // Custom requires a duration in the field before the selection counts as valid.
        if (oncustom && _custom_goal.getSelection() == null) {
            return false;
        }
        return (_use_default.getSelection() ^
                _use_none.getSelection() ^
                oncustom);
    }
    
    /**
     * Add a {@link SelectionListener} to all the enclosed controls.
     */
    public void addSelectionListener(SelectionListener listener) {
        _use_default.addSelectionListener(listener);
        _use_none.addSelectionListener(listener);
        _use_custom.addSelectionListener(listener);
        _custom_goal.addSelectionListener(listener);
    }
    
    /**
     * Set the widget enabled or disabled.
     * @param enabled
     */
    public void setEnabled(boolean enabled) {        
        _use_default.setEnabled(enabled);
        _use_custom.setEnabled(enabled);
        _use_none.setEnabled(enabled);
        _custom_goal.setEnabled(enabled);
    }
    
    private final Button _use_default;
    private final Button _use_none;
    private final Button _use_custom;
    private final DurationWidget _custom_goal;
    private final Composite _control;
    private final DurationGoalProvider<T,G> _goal_provider;
    private G _default_goal;

    private static final Duration INITIAL_GOAL_DURATION = new Duration(4L, Duration.Unit.SECONDS);

}
