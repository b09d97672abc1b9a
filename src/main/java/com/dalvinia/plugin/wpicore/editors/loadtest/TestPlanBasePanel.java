/*
 * Shows a test plan summary or a lone "Edit..." link, and opens a modal dialog where the duration
 * and the test plan are edited while a predicted-load graph is drawn. Committed results (duration,
 * duration config, plan) live in fields, and the getters return them while no dialog is open.
 * While a dialog is open, the getters read its nested panels instead. OK copies the live values
 * into the committed fields, and OK, cancel and closing the window all drop the panel references
 * through destroyUIElements. setProfile seeds the committed fields from a cloned LoadProfile.
 * updateGraph writes the live plan and config back into that clone and hands it to a
 * TestPlanSimulationRunner, whose results go to the graph.
 */
package com.dalvinia.plugin.wpicore.editors.loadtest;

import com.webperfcenter.trainer.model.FixedDurationConfiguration;
import com.webperfcenter.trainer.model.LoadProfile;
import com.webperfcenter.trainer.model.TestDurationConfiguration;
import com.webperfcenter.trainer.model.testplan.ISteppedTestPlanFactory;
import com.webperfcenter.trainer.model.testplan.TestPlanSimulationRunner;
import com.webperfcenter.trainer.model.testplan.TestPlanSimulator;
import com.webperfcenter.trainer.model.testplan.factories.LegacyTestPlan;
import com.webperfcenter.util.DateUtil;
import com.webperfcenter.util.Debug;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.chart.SimpleChart;
import com.dalvinia.util.Duration;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Text;

/**
 * A UI panel for editing a TestPlan.
 */
public class TestPlanBasePanel
{
    /**
     * The description and the two planned-value texts exist only in COMPLEX style; in SIMPLE style
     * they stay null, which is why every write to them is guarded.
     */
    private Label _description;
    private Text _planned_duration;
    private Text _planned_peak_users;
    private Link _edit;
    private TestPlanPredictiveGraph _test_plan_graph;
    /**
     * Non-null from activateEditor until OK, cancel or close. Getters use it to choose between the
     * live panels and the committed results.
     */
    private Dialog _window;
    private TestDurationEditPanel _duration_panel;
    /**
     * Like the duration panel and the graph, this panel is recreated for each dialog and set to
     * null when the dialog ends.
     */
    private TestPlanEditPanel _test_plan_edit_panel; // Used internally, nested in _window

    /**
     * Authoring style used for the test plan base panel.
     */
    public enum Style
    {
        /**
         * This style includes descriptions, edit link, planned duration and planned peak users, in a group.
         */
        COMPLEX
    ,
        /**
         * This style consists of an "Edit..." link only.
         */
        SIMPLE
    };

    /**
     * Create an instance of the test plan base panel.
     */
    public TestPlanBasePanel(
        Composite parent
    ,   EditPanelUser user
    ,   Style style
    )
    {
        // _style must be set before createControl, which switches on it; the field initializers
        // declared at the bottom have already run by this point.
        _user = user;
        _style = style;
        createControl(parent);
    }

    /**
     * Render the control for the configured style.
     */
    public Control createControl(
        Composite parent
    )
    {
        switch (_style) {
        case COMPLEX:
            _root_control = createComplexControl(parent);
            break;
        case SIMPLE:
            _root_control = createEditButton(parent);
            break;
        default:
            break;
        }

        return _root_control;
    }

    /**
     * Complex panel includes a group.
     */
    private Control createComplexControl(
        Composite parent
    )
    {
        Group group = new Group(parent, SWT.NONE);
        // Two columns, which gives three rows: description and edit link, then duration label and
        // text, then peak-users label and text.
        group.setLayout(new GridLayout(2, false));

        _description = new Label(group, SWT.NONE);
        _description.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));

        // createEditButton sets _edit itself; the cast is safe because it always returns that
        // Link.
        _edit = (Link)createEditButton(group);
        _edit.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false));

        Label l = new Label(group, SWT.NONE);
        l.setText(TextFactory.getText("TestPlanBasePanel.planned_duration"));
        l.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));

        _planned_duration = new Text(group, SWT.READ_ONLY | SWT.BORDER);
        _planned_duration.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));

        l = new Label(group, SWT.NONE);
        l.setText(TextFactory.getText("TestPlanBasePanel.planned_peak_users"));
        l.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));

        _planned_peak_users =
            new Text(group, SWT.READ_ONLY | SWT.BORDER);
        _planned_peak_users.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));

        // Set here as well so that getControl returns the group; createControl then assigns the
        // same value again.
        _root_control = group;
        return getControl();
    }

    /**
     * Render the modify button.
     */
    private Control createEditButton(
        Composite parent
    )
    {
        _edit = new Link(parent, SWT.NONE);
        _edit.setText(editText());
        _edit.addSelectionListener(new SelectionListener() {
            public void widgetDefaultSelected(SelectionEvent e)
            {
            }
            public void widgetSelected(SelectionEvent e)
            {
                activateEditor();
            }
        });

        return _edit;
    }

    public Control getControl()
    {
        return _root_control;
    }

    /**
     * Generate the edit text string.
     */
    private static String editText()
    {
        // The <a> tags make the Link widget show the text as a clickable link, whose selection
        // opens the editor.
        return "<a>" + TextFactory.getText("Edit...") + "</a>";
    }

    /**
     * Activate the test plan editor panel.
     */
    public void activateEditor()
    {
        // A fresh dialog is built only when none is pending. destroyUIElements first clears old
        // panel references and the simulation runner, so a new runner binds to the new graph.
        if (_window == null) { // may not be currently open
            destroyUIElements();
            _window = new Dialog(_root_control.getShell()) {
                protected void setShellStyle(int a)
                {
                    super.setShellStyle(a | SWT.RESIZE);
                }
                protected Control createDialogArea(Composite parent)
                {
                    Composite c = new Composite(parent, SWT.NONE);
                    c.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
                    c.setLayout(new GridLayout(2, false));

                    // Each nested panel gets its own wrapper, so its events rebuild the plan and
                    // refresh the graph instead of going straight to the outer user.
                    _duration_panel = new TestDurationEditPanel(c, wrapEditPanelUser());
                    _duration_panel.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, false, false));

                    _test_plan_graph = new TestPlanPredictiveGraph(c, wrapEditPanelUser());
                    // Layout is two columns: the duration panel is top left, the edit panel is
                    // below it, and the graph spans both rows on the right with a width hint of
                    // 400.
                    GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 2);
                    gd.widthHint = 400;
                    _test_plan_graph.getControl().setLayoutData(gd);

                    _test_plan_edit_panel = new TestPlanEditPanel(c, wrapEditPanelUser());
                    _test_plan_edit_panel.getControl().setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, true));

                    _window.getShell().setText(_test_plan_result.toString());
                    _test_plan_edit_panel.setTestPlan(_test_plan_result);
                    // The duration panel gets a clone rather than the committed config, along with
                    // the plan's total duration hint as the fallback length.
                    _duration_panel.setSelection(
                            _test_duration_configuration_result.clone()
                    ,   _test_plan_result.getTotalDurationHint().toMilliSeconds()
                    );

                    // This fires only after all three panels exist, because the wrapper's
                    // handleEvent dereferences both the edit panel and the duration panel. It
                    // draws the first graph.
                    wrapEditPanelUser().handleEvent(EditPanelUser.EventSource.TEST_PLAN);
                    return c;
                }
                protected void handleShellCloseEvent()
                {
                    // Closing the window follows the cancel path, so panel references are cleared
                    // there too.
                    cancelPressed();
                }
                protected void okPressed()
                {
                    // The duration is read first because createTestPlan needs it in milliseconds.
                    // All three values are read before destroyUIElements clears the panels.
                    _test_duration_result = _duration_panel.getTestDuration();
                    _test_duration_configuration_result = _duration_panel.getConfiguration();
                    _test_plan_result = _test_plan_edit_panel.createTestPlan(_test_duration_result.toMilliSeconds());
                    // After this, _window is null, so the getters return the values just
                    // committed. The outer user hears TEST_PLAN only on OK.
                    destroyUIElements();
                    if (_description != null) {
                        _description.setText(_test_plan_result.toString());
                    }
                    _user.handleEvent(EditPanelUser.EventSource.TEST_PLAN);
                    super.okPressed();
                }
                protected void cancelPressed()
                {
                    destroyUIElements();
                    super.cancelPressed();
                }
            };
        }

        _window.open();
    }

    /**
     * Destroy internally allocated UIcomponents.  The lifecycle of the host of this dialog is not tightly managed
     * and thus a more aggressive lifecycle approach is needed for these visual elements.
     */
    private void destroyUIElements()
    {
        // Only references are dropped; the widgets go away with the dialog's shell. With _window
        // null, the next activateEditor builds a new dialog.
        _duration_panel = null;
        _test_plan_edit_panel = null;
        _test_plan_graph = null;
        _simulation_runner = null;
        _window = null;
    }

    /**
     * Each call returns a new wrapper. Queries pass through to _user, and handleEvent ignores
     * which item fired: it rebuilds the plan from the live panels and updates the title and graph
     * while a dialog exists.
     */
    private EditPanelUser wrapEditPanelUser()
    {
        return new EditPanelUser() {
            public boolean isModifiable()
            {
                return _user.isModifiable();
            }
            public boolean hasLegacyHostnameRedirect()
            {
                return _user.hasLegacyHostnameRedirect();
            }
            public void handleEvent(EventSource item)
            {
                ISteppedTestPlanFactory testplan =
                    _test_plan_edit_panel.createTestPlan(
                        _duration_panel.getTestDuration().toMilliSeconds()
                    );

                if (_window != null) {
                    _window.getShell().setText(testplan.toString());
                    updateGraph();
                }
            }
        };
    }

    /**
     * Without a dialog, a clone of the committed plan is returned; with one, a plan is built from
     * the live panels and duration.
     */
    public ISteppedTestPlanFactory createTestPlan()
    {
        if (_window == null) { // editor not opened
            return (ISteppedTestPlanFactory)_test_plan_result.clone();
        }
        return _test_plan_edit_panel.createTestPlan(getTestDuration().toMilliSeconds());
    }

    public Duration getTestDuration()
    {
        if (_window == null) { // editor not opened
            return _test_duration_result;
        }
        return _duration_panel.getTestDuration();
    }

    /**
     * Set the inflight duration milliseconds.
     */
    public void setInflightStatus(
        long milliseconds
    ,   long extant_users
    )
    {
        // Also checks that the panel is not disposed, because _window can still be set after its
        // shell is gone.
        if (_window != null && !_duration_panel.isDisposed()) { // editor panel exists
            _duration_panel.setInflightStatus(milliseconds, extant_users);
        }
        // The running simulation also receives the in-flight status.
        if (_simulation_runner != null) {
            _simulation_runner.setInflightStatus(milliseconds, extant_users);
        }
    }

    /**
     * Load the base panel from a load profile.
     */
    public void setProfile(
        LoadProfile lp
    )
    {
        // The panel works on a clone because updateGraph writes plan and duration config into
        // _load_profile.
        try {
            _load_profile = lp.clone();
        } catch (CloneNotSupportedException e) {
            Debug.log.out("TestPlanBasePanel - ", e);
            _load_profile = null;
        }
        ISteppedTestPlanFactory test_plan = _load_profile.getTestPlan();
        TestDurationConfiguration duration_config = _load_profile.getTestDurationConfiguration();
        // A profile without a duration config keeps the previously committed one.
        if (duration_config != null) {
            _test_duration_configuration_result = duration_config;
        }
        _test_plan_result = test_plan;
        // The committed duration comes from the plan's total duration hint, not from the duration
        // config.
        _test_duration_result = test_plan.getTotalDurationHint();
        // If a dialog is showing, its panels are reloaded from the new profile.
        if (_window != null) { // editor panel is opened
            _test_plan_edit_panel.setTestPlan(test_plan);
            _duration_panel.setSelection(
                    _test_duration_configuration_result
            ,       test_plan.getTotalDurationHint().toMilliSeconds());
        }

        if (_description != null) {
            _description.setText(test_plan.toString());
        }

        if (_window != null) {
            _window.getShell().setText(test_plan.toString());
        }

        // This does nothing unless a dialog's graph exists.
        updateGraph();
    }

    /**
     * Update the graph, as requested.
     */
    private void updateGraph()
    {
        // Both a graph, which exists only while a dialog is up, and a loaded profile are required.
        if (_test_plan_graph == null) {
            return;
        }
        if (_load_profile == null) {
            return;
        }
        
        // The runner is created lazily and bound to the current graph's listener;
        // destroyUIElements drops it together with that graph.
        if (_simulation_runner == null) {
            _simulation_runner = new TestPlanSimulationRunner();
            _simulation_runner.addListener(_test_plan_graph.getListener());
        }
        // Both getters read the live dialog panels here, because this method returns early when no
        // graph exists.
        _load_profile.setTestPlan(createTestPlan());
        _load_profile.setTestDurationConfiguration(getTestDurationConfiguration());
        _simulation_runner.setTestPlan(_load_profile, true, null);
    }

    /**
     * Get the test duration configuration;
     */
    public TestDurationConfiguration getTestDurationConfiguration()
    {
        // A semicolon ends the Javadoc summary above; no dialog means the committed config is
        // returned.
        if (_window == null) { // editor not opened
            return _test_duration_configuration_result;
        }

        return _duration_panel.getConfiguration();
    }

    /**
     * Get the listener for this model element.  Update the required UI elements when notice of simulation occurs.
     */
    public TestPlanSimulationRunner.SimulationResultListener getListener()
    {
        // Passes simulation results to the dialog's graph when it exists. It posts the peak user
        // count and elapsed time to the summary texts on the display thread with asyncExec, and
        // clearResult blanks them the same way.
        return new TestPlanSimulationRunner.SimulationResultListener() {
            public void resultAvailable(
                final TestPlanSimulator simulator
            ,   final SimpleChart chart
            )
            {
                // Once the root control is disposed, there is no display to post to.
                if (_root_control.isDisposed()) {
                    return;
                }

                if (_test_plan_graph != null && !_test_plan_graph.getControl().isDisposed()) {
                    _test_plan_graph.getListener().resultAvailable(simulator, chart);
                }
                _root_control.getDisplay().asyncExec(new Runnable() {
                    public void run()
                    {
                        // These texts are null in SIMPLE style, so only COMPLEX shows the values.
                        if (_planned_peak_users != null) {
                            _planned_peak_users.setText(Long.toString(simulator.getMaxUsers()));
                        }
                        if (_planned_duration != null) {
                            _planned_duration.setText(DateUtil.toDurationString(simulator.getElapsedTime(), 3));
                        }
                    }
                });
            }
            public void clearResult()
            {
                if (_root_control.isDisposed()) {
                    return;
                }

                if (_test_plan_graph != null && !_test_plan_graph.getControl().isDisposed()) {
                    _test_plan_graph.getListener().clearResult();
                }
                _root_control.getDisplay().asyncExec(new Runnable() {
                    public void run()
                    {
                        if (_planned_peak_users != null) {
                            _planned_peak_users.setText("");
                        }
                        if (_planned_duration != null) {
                            _planned_duration.setText("");
                        }
                    }
                });
            }
        };
    }

    /**
     * Defaults until setProfile or OK replaces them: one hour, a fixed-duration config and a
     * LegacyTestPlan.
     */
    private Duration _test_duration_result = new Duration(1L, Duration.Unit.HOURS);
    private TestDurationConfiguration _test_duration_configuration_result = new FixedDurationConfiguration();
    private ISteppedTestPlanFactory _test_plan_result = new LegacyTestPlan();
    private LoadProfile _load_profile;
    private TestPlanSimulationRunner _simulation_runner;
    private EditPanelUser _user;
    private final Style _style;
    private Control _root_control;
}
