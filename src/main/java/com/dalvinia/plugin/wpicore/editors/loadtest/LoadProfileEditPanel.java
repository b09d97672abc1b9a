/*
 * Edits one load profile in an SWT panel: a test plan panel, a predictive load graph, a Start
 * toolbar button, a preflight task list, an options link and a real-browser selector sit above a
 * testcase list. Edits from the child panels arrive in handleEvent, which copies them into the
 * profile and calls refreshValidation. refreshValidation merges quick synchronous checks with the
 * result of a LazyValidator background task, and updateWarningStatus shows the chosen message and
 * enables or disables Start. A shared simulation runner feeds the graph and the engine-count
 * recommendation. Listeners added on engine, server, app-state and repository sources are removed
 * when the panel is disposed.
 */
package com.dalvinia.plugin.wpicore.editors.loadtest;

import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.webperfcenter.browser.BrowserConfigurationManager;
import com.webperfcenter.trainer.controller.engines.EngineActivationListener;
import com.webperfcenter.trainer.controller.engines.EngineActivationListenerAdapter;
import com.webperfcenter.trainer.controller.engines.EngineConfiguration;
import com.webperfcenter.trainer.controller.engines.EngineConfigurationManager;
import com.webperfcenter.trainer.model.DetailedErrorFactory;
import com.webperfcenter.trainer.model.LPValidation;
import com.webperfcenter.trainer.model.LPValidationState;
import com.webperfcenter.trainer.model.LoadProfile;
import com.webperfcenter.trainer.model.LoadProfileEntry;
import com.webperfcenter.trainer.model.SystemProperties;
import com.webperfcenter.trainer.model.TestDurationConfiguration;
import com.webperfcenter.trainer.model.engines.CloudEngineConfigurationValidator;
import com.webperfcenter.trainer.model.testplan.TestPlanSimulationRunner;
import com.webperfcenter.trainer.model.testplan.TestPlanSimulator;
import com.webperfcenter.util.Debug;
import com.webperfcenter.util.DebugProperties;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.analyzer.testvalidation.ReplayValidationFailure;
import com.dalvinia.analyzer.testvalidation.TestcasePreparation;
import com.dalvinia.chart.SimpleChart;
import com.dalvinia.jface.ContextHelpContainer;
import com.dalvinia.plugin.wpicore.AppState;
import com.dalvinia.plugin.wpicore.AppStateListener;
import com.dalvinia.plugin.wpicore.AppStateMonitor;
import com.dalvinia.plugin.wpicore.dialogs.LoadProfilePropertiesDialog;
import com.dalvinia.plugin.wpicore.editors.loadtest.tasklist.LoadProfilePreflightTasklist;
import com.dalvinia.plugin.wpicore.editors.loadtest.tasklist.ProfileTaskListElement;
import com.dalvinia.plugin.wpicore.playback.StartLoadTestActionDelegate;
import com.dalvinia.plugin.wpicore.widgets.engineassignment.EngineCountRecommendation;
import com.dalvinia.privilege.PrivilegeManager;
import com.dalvinia.realbrowsers.model.browsers.BrowserSpecification;
import com.dalvinia.realbrowsers.model.testcase.BrowserTestcase;
import com.dalvinia.repository.Repository;
import com.dalvinia.repository.RepositoryListener;
import com.dalvinia.servers.ServerMonitorConfiguration;
import com.dalvinia.servers.ServerMonitorConfigurationListener;
import com.dalvinia.servers.ServerMonitorConfigurationManager;
import com.dalvinia.swt.BorderLayout;
import com.dalvinia.swt.WPImageCache;
import com.dalvinia.swt.async.AsyncProxy;
import com.dalvinia.swt.async.AsyncUpdater;
import com.dalvinia.util.DetailedError;
import com.dalvinia.util.progress.CancelledOperationException;
import com.dalvinia.util.progress.ConcurrentStepProgressListener;
import com.dalvinia.util.threads.SimpleThreadFactory;
import com.dalvinia.util.threads.ThreadUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IconAndMessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.ui.PlatformUI;

/**
 * Child panels call back through EditPanelUser.handleEvent. SelectionListener is used only for the
 * Start button. AppStateListener gates Start on the application being idle. RepositoryListener
 * rebuilds the testcase list whenever the repository gains or loses an item.
 */
public class LoadProfileEditPanel extends Composite
       implements EditPanelUser, SelectionListener, AppStateListener, RepositoryListener
{
    /**
     * Supplies isModifiable, which every path that enables Start also requires, plus changed() and
     * the workbench site used to launch a test.
     */
    private final LoadtestConfigEditor _editor;

    /**
     * Construct the edit panel to work with the given load profile.
     *
     * @param repo  This repository can be null if this result set is unavailable
     *              However, if it is null, no testcases can be added or removed.
     */
    public LoadProfileEditPanel(Composite parent, int style, LoadProfile profile, Repository repo, LoadtestConfigEditor editor)
    {
        // Field initializers run right after super(), so _lazy_validator,
        // _engine_count_recommendation and _browsers already exist when the body below uses them.
        super(parent, style);

        _editor = editor;
        _profile    = profile;
        // The repository listener is not registered here; only setProfile adds it, so a panel
        // built with a null repo still constructs.
        _repository = repo;
        
        this.setLayout(new BorderLayout());
        
        Composite top_panel = new Composite(this, SWT.NONE);
        top_panel.setLayoutData(BorderLayout.NORTH);
        top_panel.setLayout(new GridLayout(3, false));
        
        // Simulator setup
        _simulation_runner = new TestPlanSimulationRunner();
        
        // Middle: test plan setup
        _test_plan_base = new TestPlanBasePanel(top_panel, this, TestPlanBasePanel.Style.COMPLEX);
        _test_plan_base.getControl().setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 1, 1));
        // The test plan panel receives simulation results through this listener, alongside the
        // graph and the engine-recommendation listener added later.
        _simulation_runner.addListener(_test_plan_base.getListener());

        // Middle-right: Let's graph the test plan
        final TestPlanPredictiveGraph test_plan_graph = new TestPlanPredictiveGraph(top_panel, this);
        // The graph fills column two across three rows and is the only cell that grabs extra
        // space, so it absorbs resizing.
        test_plan_graph.getControl().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true,  true, 1, 3));
        // Releasing the mouse on the chart opens the same test plan editor that
        // activateTestPlanEditorDialog opens.
        test_plan_graph.getChart().addMouseListener(new MouseAdapter() {
            public void mouseUp(MouseEvent e) {
                _test_plan_base.activateEditor();
            }
        });
        test_plan_graph.getChart().setToolTipText(TextFactory.getText("LoadtestConfigEditPanel.click_to_edit"));
        test_plan_graph.getChart().setCursor(test_plan_graph.getChart().getDisplay().getSystemCursor(SWT.CURSOR_HAND));
        _simulation_runner.addListener(test_plan_graph.getListener());


        // Right: controls for the current run
        ToolBar toolbar = new ToolBar(top_panel, SWT.FLAT);
        // The toolbar takes the third column across four rows, keeping Start vertically centered
        // beside the graph.
        toolbar.setLayoutData(new GridData(GridData.CENTER, GridData.CENTER, false, false, 1, 4));

        _run_button = new ToolItem(toolbar, SWT.PUSH);
        _run_button.setText(TextFactory.getText("Start"));
        _run_button.addSelectionListener(this);
        _run_button.setToolTipText(TextFactory.getText("LoadtestConfigEditPanel.run_tooltip"));
        _run_button.setImage(WPImageCache.getInstance().getImage(48, "load-test.png"));

        // The task list gets the same EngineCountRecommendation object that the simulation
        // listener in initRefreshListeners updates, so recommendations reach it without further
        // wiring.
        _task_list = new LoadProfilePreflightTasklist(top_panel, this, _engine_count_recommendation);
        _task_list.getControl().setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));
        // The task list relays out top_panel rather than itself, so a change in its size moves the
        // neighbouring cells too.
        _task_list.setRelayoutTarget(top_panel);
        
        _other_options = new Link(top_panel, SWT.NONE);
        _other_options.setText("<a>" + TextFactory.getText("LoadtestConfigEditPanel.other_options") + "</a>");
        _other_options.setLayoutData(new GridData(SWT.CENTER, SWT.BEGINNING, false, false));
        _other_options.addSelectionListener(new SelectionAdapter()
        {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // Tab index 1 of the properties dialog is opened without blocking, so this handler
                // returns while the dialog stays open.
                LoadProfilePropertiesDialog dialog = new LoadProfilePropertiesDialog(getShell(), getLoadProfile());
                dialog.setActiveTab(1);
                dialog.setBlockOnOpen(false);
                dialog.open();
            }
        });
        
        
        Composite browser_selection_area = new Composite(top_panel, SWT.NONE);
        browser_selection_area.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 1, 1));
        browser_selection_area.setLayout(new GridLayout(2, false));
        
        _real_browser_prompt = new Label(browser_selection_area, SWT.NONE);
        _real_browser_prompt.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
        _real_browser_prompt.setText(TextFactory.getText("LoadtestConfigEditPanel.real_browser_prompt"));

        _real_browser_selector = new Combo(browser_selection_area, SWT.READ_ONLY);
        _real_browser_selector.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
        
        // Offer only the browsers that support load testing.
        for (BrowserSpecification spec : BrowserSpecification.getAvailableBrowserSpecifications()) {
            // _browsers and the combo items are appended together, so combo index i always matches
            // _browsers.get(i); the selection handler below and setProfile both rely on this.
            if (spec.getType().isLoadTestingSupported()) {
                _browsers.add(spec);
                _real_browser_selector.add(spec.getDescription());
            }
        }
        _real_browser_selector.select(0);
        _real_browser_selector.addSelectionListener(new SelectionAdapter()
        {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // The chosen spec is written straight into the profile; no revalidation is
                // triggered from here.
                _profile.setDefaultBrowserSpec(_browsers.get(_real_browser_selector.getSelectionIndex()));
            }
        });
        
        // Bottom: List the testcases (with percentages adjustable)
        _testcases_panel  = new ProfileEditPanel(this, this);
        _testcases_panel.setLayoutData(BorderLayout.CENTER);

        // The initial Start state is enabled only when the application is idle and the editor is
        // modifiable; later changes arrive through applicationStateChanged.
        AppStateMonitor appstate_monitor = AppStateMonitor.getInstance();
        appstate_monitor.addAppStateListener(this);
        if (appstate_monitor.getState().equals(AppState.IDLE)) {
            _run_button.setEnabled(_editor.isModifiable());
        } else {
            _run_button.setEnabled(false);
        }
        // initAgentListeners also registers the dispose cleanup for every listener this panel adds
        // to outside managers.
        initAgentListeners();
        initRefreshListeners();
    }
    /**
     * Keep the simulated load graph fresh.
     */
    private void initRefreshListeners()
    {
        // ASYNCHRONOUSLY!
        TestPlanSimulationRunner.SimulationResultListener listener = new TestPlanSimulationRunner.SimulationResultListener() {
            @Override
            public void resultAvailable(TestPlanSimulator simulator, SimpleChart chart) {
                // Each fresh simulation produces an engine count from the profile, which the task
                // list and the local-real-browser warning in revalidateProfile then read.
                int engine_rec = _profile.getEngineRecommendation(simulator);
                _engine_count_recommendation.setRecommendedEngines(engine_rec);
            }
            
            @Override
            public void clearResult() {}
        };
        // The listener is registered only through a proxy bound to this panel, never directly, so
        // results are delivered to it asynchronously.
        _simulation_runner.addListener(AsyncProxy.createUndisposedAsyncProxy(
                this, listener, TestPlanSimulationRunner.SimulationResultListener.class));
    }
    /**
     * The validity of the test run can change when agents and servers are activated and deactivated.
     */
    private void initAgentListeners()
    {
        
        // Enabling or disabling any load engine can change whether the profile is runnable, so
        // each change requests a revalidation.
        EngineActivationListener engine_listener = new EngineActivationListenerAdapter() {

            @Override
            public void engineActivationStateChanged(EngineConfiguration config) {
                asyncValidateSettings();
            }
        };
        EngineConfigurationManager.INSTANCE.addListener(engine_listener);
        
        // Only state changes of server monitors revalidate; additions and removals are ignored.
        ServerMonitorConfigurationListener server_listener = new ServerMonitorConfigurationListener() {
            
            @Override
            public void configurationStateChanged(ServerMonitorConfiguration config) {
                asyncValidateSettings();
            }
            
            @Override
            public void configurationRemoved(ServerMonitorConfiguration config) {}
            
            @Override
            public void configurationAdded(ServerMonitorConfiguration config) {}
        };
        ServerMonitorConfigurationManager.INSTANCE.addListener(server_listener);
        
        // Cleanup reads the repository current at dispose time, which is the last one passed to
        // setProfile, and detaches from each manager this panel joined.
        addDisposeListener(new DisposeListener() {
            
            @Override
            public void widgetDisposed(DisposeEvent e) {
                Repository repo = getRepository();
                if (repo != null) {
                    repo.removeRepositoryListener(LoadProfileEditPanel.this);
                }
                
                EngineConfigurationManager.INSTANCE.removeListener(engine_listener);
                ServerMonitorConfigurationManager.INSTANCE.removeListener(server_listener);
                AppStateMonitor.getInstance().removeAppStateListener(LoadProfileEditPanel.this);
            }
        });
    }
    public ToolItem getRunButton() {
        return _run_button;
    }
    public LoadProfile getLoadProfile() {
        return _profile;
    }
    public Repository getRepository() {
        return _repository;
    }
    @Override
    public void handleEvent(EventSource item)
    {
        // setProfile raises this flag while it pushes a profile into the child panels, so their
        // change callbacks neither write back into the profile nor revalidate midway.
        if (_disable_event_handling) {
            return;
        }
        // Duration and test plan events copy the plan and duration from the test plan panel into
        // the profile, then reach the shared tail below: testcase list reset, validation and graph
        // reload. Other unlisted events go straight to the tail.
        switch (item) {
        case DURATION_SCALAR:
        case DURATION_TYPE:
        case TEST_PLAN:
                _profile.setTestPlan(_test_plan_base.createTestPlan());
                _profile.setTestDurationConfiguration(_test_plan_base.getTestDurationConfiguration());
                break;
        case PROFILE_TESTCASE:
            // A testcase change restarts background validation, because that task checks testcase
            // preparation and cloud accounts.
            _lazy_validator.scheduleValidation(true);
            // NO BREAK!
        case PROFILE_ENTRY:
            // For entry changes the test plan panel is resynced from the profile. If validation
            // then blocks Start, the method returns early, so the testcase list is not reset and
            // the graph is not reloaded.
            _test_plan_base.setProfile(_profile);
            if (!refreshValidation(true)) return;
            break;
        default:break;
        }
        
        _testcases_panel.setProfile(_profile, _repository);
        // refreshValidation may run a second time on the entry path; the repeat only recomputes
        // the same message.
        refreshValidation(true);
        reloadTestPlanGraph();
    }
    private void reloadTestPlanGraph()
    {
        // With no profile there is nothing to simulate.
        if (_profile == null) return;
        // The runner simulates the profile's plan and sends results to every listener registered
        // in the constructor and initRefreshListeners.
        _simulation_runner.setTestPlan(_profile, true, null);
    }
    /**
     * Switch the user to another load profile.
     *
     * The profile can contain the testcase that it will execute OR it
     * can contain an ID, in which case it can still be executed.
     */
    public void setProfile(LoadProfile profile, Repository repo)
    {
        try {
            // The flag stays up for the whole update and is cleared in finally, even if a step
            // throws.
            _disable_event_handling = true;
            
            if (_debug_progress) Debug.log.out("LoadtestConfigEditPanel.setProfile()");
            _profile    = profile;
            _repository = repo;
            // Unlike the constructor, this path dereferences repo, so a null repository is not
            // accepted here.
            _repository.addRepositoryListener(this);
            
            // Update all the UI elements with the appropriate information.
            _test_plan_base.setProfile(profile);
            _testcases_panel.setProfile(profile, repo);
            // The task list is shown read-only whenever the editor is not modifiable.
            _task_list.setProfile(profile, !_editor.isModifiable());
            
            // When changing browsers, it is possible that the browser UI initialization steps can issue a dispose/recreate of all the
            // Combobox items. The 'init' variable needs to be changed to true first to prevent trigger events from issuing a
            // revalidate of the load configuration while we are in an unstable state.
            initialized = true;
            
            // A profile without a browser gets one chosen here: the WebDriver default when all
            // real browsers are enabled, otherwise the first available spec. The choice is stored
            // back into the profile.
            BrowserSpecification selected_browser_spec = _profile.getDefaultBrowserSpec();
            if (selected_browser_spec == null) {
                // Set the default selection to the lowest numbered browser
                if (SystemProperties.getInstance().enableAllRealBrowsers()) {
                    // Initialize the load test editor panel to use the default browser.
                    selected_browser_spec = new BrowserSpecification(BrowserConfigurationManager.getInstance().getWebDriverDefaultBrowser());
                } else {
                    selected_browser_spec = BrowserSpecification.getAvailableBrowserSpecifications().get(0);
                }
                _profile.setDefaultBrowserSpec(selected_browser_spec);
            }
            // A spec that was filtered out in the constructor, or is otherwise new, is appended to
            // both lists together, keeping their indexes aligned so the indexOf lookup below finds
            // it.
            if (!_browsers.contains(selected_browser_spec)) {
                _browsers.add(selected_browser_spec);
                _real_browser_selector.add(selected_browser_spec.getDescription());
            }
            _real_browser_selector.select(_browsers.indexOf(selected_browser_spec));
            
            // Any legacy redirect pops up the warning dialog each time a profile is set; the
            // boolean result is not used here.
            noticeLegacyLoadProfiles();
            
            // Update enabled state, etc.; perform some validation to block running if needed.
            // Note: Even though this is overkill to call both of these methods, that's okay.
            if (validateSettings() == null) refreshValidation(true);
            // The editor is told the content changed on every setProfile, even when the same
            // profile is set again.
            _editor.changed();
            reloadTestPlanGraph();
        }
        finally {
            _disable_event_handling = false;
        }
    }
    /**
     * Asynchronously validate the load profile.  Warn UI about the changed status of the test plan.
     * Indicate whether a load test may be started.
     */
    public void asyncValidateSettings()
    {
        if (_debug_progress) Debug.log.out("LoadtestConfigEditPanel.asyncValidateSettings() - " + EngineConfigurationManager.INSTANCE.getNumberEnabledEngines());
        
        // The refresh is posted through AsyncUpdater against the testcases panel instead of
        // running on the caller's thread, which here is an engine or server manager callback.
        AsyncUpdater.asyncIfNotDisposed(_testcases_panel, new Runnable() {
            @Override
            public void run() {
                refreshValidation(true);
            }});
    }
    
    private StatusMessage validateSettings() {
        if (_debug_progress) Debug.log.out("LoadtestConfigEditPanel.validateSettings()");

        // No profile means nothing to check and no message.
        if (_profile == null) {
            return null;
        }
        // If there is no duration specified (i.e. the test won't run), leave now.
        final TestDurationConfiguration duration_config = _test_plan_base.getTestDurationConfiguration();
        // An estimated duration of zero or less returns the duration warning at once, skipping the
        // browser-visibility update below.
        if (duration_config.getEstimatedDuration(_profile).value <= 0)
            return StatusMessage.createWarning(TextFactory.getText("LoadtestConfigEditPanel.invalid_duration"));        
                
        // Show the browser selector only when the profile uses real browsers.
        boolean uses_real_browsers = false;
        // The first BrowserTestcase entry settles the question; a profile with no entries hides
        // the selector.
        for (LoadProfileEntry entry : _profile.getEntries()) {
            if (entry.getITestcase() instanceof BrowserTestcase) {
                uses_real_browsers = true;
                break;
            }
        }
        _real_browser_prompt.setVisible(uses_real_browsers);
        _real_browser_selector.setVisible(uses_real_browsers);
        // Apart from the duration warning, this method's only effect is on visibility, so it
        // otherwise returns null.
        return null;
    }
    
    /**
     * Return a list of hostname redirects in legacy load profiles.  Or null, if there are none found.
     */
    private String getLegacyHostnames()
    {
        if (_profile == null) {
            return null;
        }
        
        boolean noticed_legacy_entry = false;
        String hostnames = "";
        for (LoadProfileEntry e : _profile.getEntries()) {
            // Entries whose redirect host is null or only whitespace do not count as legacy.
            if (e.getRedirectHost() == null || e.getRedirectHost().trim().length() <= 0) {
                continue;
            }
            
            // The separator goes only between entries, so two legacy entries produce two lines
            // joined by one newline and no trailing newline.
            if (noticed_legacy_entry) {
                hostnames += "\n";
            }
            noticed_legacy_entry = true;
            hostnames += TextFactory.getText("LoadtestConfigEditPanel.legacy_host_redirect",
                    new Object[] { e.getName(), e.getRedirectHost() });
        }

        // No legacy entries leave the string empty, which is reported as null.
        if (hostnames.length() == 0) {
            return null;
        }
        return hostnames;
    }
    /**
     * Override from EditPanel user.  Return true if this load profile has legacy hostname redirect set.
     */
    @Override
    public boolean hasLegacyHostnameRedirect()
    {
        return getLegacyHostnames() != null;
    }
    /**
     * If there are legacy load profiles, display a dialog indicating that they will no longer work.
     *
     * @return : true if the test should be blocked for that reason.
     */
    private boolean noticeLegacyLoadProfiles()
    {
        // The hostname text is computed only to build the dialog message.
        String hostnames = getLegacyHostnames();
        if (hostnames != null) {
            new LegacyLoadProfileWarning(getShell(), hostnames).open();
        }
        
        // The result is recomputed after the dialog instead of reusing hostnames, so it reflects
        // any redirects cleared by the time open() returns.
        return hasLegacyHostnameRedirect();
    }
    /**
     * Force a revalidation of this load profile operation.  This method can be made synchronous,
     * as it is invoked as a result of a user action, rather than as interrupt-driven handling of an
     * event.
     *
     * @return : true if the user is allowed to run a test, false otherwise.
     */
    public boolean revalidate()
    {
        // The pending background result is cancelled first so a stale lazy message cannot override
        // this fresh check; refreshValidation then schedules a new task through revalidateProfile.
        _lazy_validator.clearLastValidationResult();
        return refreshValidation(true);
    }
    boolean refreshValidation(boolean warn) {
        // The duration check comes first; revalidateProfile, which also restarts background
        // validation, runs only when that check passes.
        StatusMessage message = validateSettings();
        if (message == null) message = revalidateProfile(warn);
        
        // The background result replaces the synchronous one only when there is no message or the
        // message is not a warning. Because revalidateProfile has just rescheduled the task, the
        // lazy result is usually not ready here, and background messages arrive mainly through the
        // task's own call to updateWarningStatus.
        if (message == null || !message.isWarning()) {
            StatusMessage lazymessage = _lazy_validator.getLastValidationResult();
            if (lazymessage != null) {
                message = lazymessage;
            }
        }
        
        // Clearing the remembered message first guarantees that updateWarningStatus accepts this
        // new message even when a warning is currently shown.
        if (warn) {
            _current_status_message = null;
            updateWarningStatus(message);
        }
        
        // No message allows a start; otherwise the message's enableTestStartButton decides.
        // Without warn, the UI is left untouched.
        return message == null || message.enableTestStartButton();
    }
    void updateWarningStatus(StatusMessage message) {
        // While a warning is displayed, every later message is ignored, warning or not, until
        // refreshValidation(true) clears _current_status_message.
        if (_current_status_message != null && _current_status_message.isWarning()) {
            // Don't stomp the current warning with an 'all okay' message.
            return;
        }
        // Warn UI about the changed status of the test plan.
        _testcases_panel.setWarning(message);
        
        // Indicate whether a load test may be started.
        boolean allow_start_test = message == null || message.enableTestStartButton();
        // Even a passing validation leaves Start disabled when the editor is read-only.
        allow_start_test &= _editor.isModifiable();
        _run_button.setEnabled(allow_start_test);
        
        // Remembered so that a warning shown here blocks later updates from the background task.
        _current_status_message = message;
    }
    
    /**
     * Perform actual (synchronous) validation of the test plan and return a UI warning about the problem.
     */
    private StatusMessage revalidateProfile(boolean warn)
    {
        if (_debug_progress) Debug.log.out("LoadtestConfigEditPanel.revalidate()");
        
        // Make sure the UI is still around.
        if (_profile == null) {
            // With no profile, no background task is scheduled and no message is produced.
            return null;
        }
        
        // Every synchronous check restarts background validation; warn decides whether its result
        // is later pushed into the UI.
        _lazy_validator.scheduleValidation(warn);

        // A fresh LPValidation runs on each call, so the result always reflects the profile's
        // current state.
        final LPValidationState validation = new LPValidation().validate(_profile);

        // Reasons are tested in a fixed order and only the first match is reported: non-runnable
        // reasons, then licensing, then bypassable warnings, then the user-limit info. For
        // example, a profile with both a duplicate entry and zero think time shows only the
        // duplicate-entry warning.
        if (validation.contains(LPValidationState.NonRunnableProfileReason.TOO_MANY_REAL_BROWSERS_ON_LOCAL_ENGINE)) {
            // This message embeds the current recommended number of load engines, which comes from
            // the latest simulation result.
            return StatusMessage.createWarning(TextFactory.getText(
                    "LoadtestConfigEditPanel.too_many_local_real_browsers",
                    new Object[] { _engine_count_recommendation.getRecommendedLoadEngines() }), null);
        } else if (validation.contains(LPValidationState.NonRunnableProfileReason.MORE_TEST_CASE_ENTRIES_THAN_USERS)) {
            return StatusMessage.createWarning(TextFactory.getText("LoadtestConfigEditPanel.start_profile_limit"));
        } else if (validation.contains(LPValidationState.NonRunnableProfileReason.SAMPLE_PERIOD_LESS_THAN_ZERO)) {
            return StatusMessage.createWarning(TextFactory.getText("LoadtestConfigEditPanel.invalid_increment"));
        } else if (validation.contains(LPValidationState.NonRunnableProfileReason.TESTCASE_DURATION_IS_LONGER_THAN_DURATION_OF_ENTIRE_LOAD_TEST)) {
            return StatusMessage.createWarning(TextFactory.getText("LoadtestConfigEditPanel.speed_setting"));
        } else if (validation.contains(LPValidationState.NonRunnableProfileReason.LOAD_PROFILE_WILL_EXHAUST_AVAILABLE_MEMORY)) {
            return StatusMessage.createWarning(TextFactory.getText("LoadtestConfigEditPanel.memory_limit"));
        } else if (validation.contains(LPValidationState.NonRunnableProfileReason.DUPLICATE_ENTRY_IN_LOAD_PROFILE))  {
            return StatusMessage.createWarning(TextFactory.getText("LoadtestConfigEditPanel.duplicated_entry"));
        } else if (validation.contains(LPValidationState.NonRunnableProfileReason.LOAD_PROFILE_HAS_ZERO_TESTCASES)) {
            return StatusMessage.createWarning(TextFactory.getText("LoadtestConfigEditPanel.no_testcases"));
        } else if (validation.contains(LPValidationState.NonRunnableProfileReason.TESTCASE_IS_EMPTY)) {
            return StatusMessage.createWarning(TextFactory.getText("LoadtestConfigEditPanel.empty_testcase"));
        } else if (validation.contains(LPValidationState.NonRunnableProfileReason.TOO_FEW_USERS)) {
            return StatusMessage.createWarning(TextFactory.getText("LoadtestConfigEditPanel.insufficient_users"));
        } else if (validation.contains(LPValidationState.NonRunnableProfileReason.USERS_SURPASS_REPEATS)) {
            return StatusMessage.createWarning(TextFactory.getText("LoadtestConfigEditPanel.users_surpass_repeats"));
        } else if (validation.contains(LPValidationState.UnlicensedReason.PLEASE_LICENSE_ZERO_THINK_TIME)) {
            return StatusMessage.createWarning(TextFactory.getText("LoadtestConfigEditPanel.no_think"));
        } else if (validation.contains(LPValidationState.UnlicensedReason.PLEASE_LICENSE_SERVER_MONITORING)) {
            return StatusMessage.createWarning(TextFactory.getText("LoadtestConfigEditPanel.please_license_server_monitoring"));
        } else if (validation.contains(LPValidationState.UnlicensedReason.PLEASE_LICENSE_DYNATRACE)) {
            return StatusMessage.createWarning(TextFactory.getText("LoadtestConfigEditPanel.dynatrace_support"));
        } else if (validation.contains(LPValidationState.UnlicensedReason.PLEASE_LICENSE_REAL_BROWSERS)) {
            return StatusMessage.createWarning(TextFactory.getText("LoadtestConfigEditPanel.need_license_for_real_browsers"), null);
        } else if (validation.contains(LPValidationState.Warnings.MIXED_REAL_BROWSER_AND_HTTP_TESTCASES)) {
            // These two cases use bypassable warnings instead of plain ones.
            return StatusMessage.createBypassableWarning(TextFactory.getText("LoadtestConfigEditPanel.mixed_testcases"), null);
        } else if (validation.contains(LPValidationState.Warnings.RECOMMEND_LOAD_TESTER_PRO)) {
            return StatusMessage.createBypassableWarning(TextFactory.getText("LoadtestConfigEditPanel.need_license_for_pro"), "ProIcon-25x16.png");
        } else if (validation.contains(LPValidationState.UnlicensedReason.PLEASE_LICENSE_MORE_VIRTUAL_USERS)) {
            // The user-limit message embeds the maximum users from the current load test
            // privileges and is created as info rather than a warning, so refreshValidation lets a
            // background result replace it.
            String message = TextFactory.getText("LoadtestConfigEditPanel.dynamic_user_limit", new Object[] { PrivilegeManager.getInstance().getLoadTestPrivileges().getMaxUsers() });
            return StatusMessage.createInfo(message, "ProIcon-25x16.png");
        } else {
            return null;
        }
    }
    
    /**
     * Return true if a load test can be started with this profile.
     */
    public boolean okToRunTest(boolean warn) {
        if (_debug_progress) Debug.log.out("LoadtestConfigEditPanel.okToRunTest(" + warn + ")");
        // A missing profile, missing or empty entries, or a read-only editor returns false without
        // touching the UI; only when all pass does full validation run.
        if (_profile           != null &&
            _profile.getEntries() != null &&
            _profile.getEntries().size() > 0 &&
            _editor.isModifiable()) {
            return refreshValidation(warn);
        } else {
            return false;
        }
    }
    public void rebuildTestcases() {
        updateProfilePanel();
    }
    private void updateProfilePanel() {
        // For the code below to run concurrent to other testcase updates in the repository a sync like the below is required
        if (_debug_progress) Debug.log.out("LoadtestConfigEditPanel.updateProfilePanel()");
        // Without a repository, or once the testcases panel is disposed, there is nothing to
        // resync.
        if (_repository == null || _testcases_panel.isDisposed())return;
        // syncExec blocks the calling thread, such as a repository callback, until the UI thread
        // has rebuilt the list; called from the UI thread, SWT runs it directly.
        PlatformUI.getWorkbench().getDisplay().syncExec(new Runnable() {
            @Override
            public void run() {
                _testcases_panel.rebuildTestcases();
            }});
    }
    public void updateModifyItems(boolean modifiable) {
        if (_debug_progress) Debug.log.out("LoadtestConfigEditPanel.updateModifyItems()");
        _testcases_panel.updateModifyItems(modifiable);
        // Start is set from the flag alone, without consulting validation or the application
        // state.
        _run_button.setEnabled(modifiable);
    }
    @Override
    public boolean isModifiable() {
        return _editor.isModifiable();
    }

    @Override
    public void widgetDefaultSelected(SelectionEvent e) {
    }
    @Override
    public void widgetSelected(SelectionEvent e) {
        // This listener is attached only to the Start button, so other widgets are ignored.
        if (e.widget == _run_button) {
            // The legacy check runs first and shows its dialog on every press while redirects
            // remain.
            if (noticeLegacyLoadProfiles()) {
                // Legacy load profiles never work, so regardless of whether we've already warned the
                // user or not, we don't allow running the test.
                return;
            }
            // Passing warn as true also refreshes the warning shown in the testcases panel.
            if (!okToRunTest(true)) return;
            
            // Launch a load test with this profile if the infrastructure is basically okay.
            final Display display = _editor.getSite().getShell().getDisplay();
            // The launch is deferred until after this click handler returns.
            display.asyncExec(new Runnable() {
                @Override
                public void run() {
                    // Launch the action to create a load test case.
                    StartLoadTestActionDelegate action = new StartLoadTestActionDelegate();
                    action.init(_editor.getEditorSite().getWorkbenchWindow());
                    // _profile and _repository are read when the runnable executes, not when Start
                    // was clicked, so a profile switched in between is the one launched.
                    action.run(_profile, _repository);
                }});
        }
    }

    // For Repository Listener
    public void itemAdded(Repository repo, Object item) {
        // The added or removed item is not inspected; any change rebuilds the whole testcase list.
        updateProfilePanel(); // Re-sync with the repo
    }
    public void itemRemoved(Repository repo,Object item) {
        updateProfilePanel(); // Re-sync with the repo
    }

    /** For application state changes. */
    @Override
    public void applicationStateChanged(AppState state) {
        // The update goes through AsyncUpdater because state changes may be reported off the UI
        // thread. Idle re-enables Start based on modifiability alone, without revalidating.
        switch (state) {
        case IDLE:
            AsyncUpdater.getInstance().updateToolItem(_run_button, _editor.isModifiable());
            break;
        default:
            AsyncUpdater.getInstance().updateToolItem(_run_button, false);
            break;
        }
    }

    /**
     * Lists the legacy redirect hosts and offers a checkbox that, when OK is pressed, clears every
     * redirect and reapplies the profile.
     */
    private class LegacyLoadProfileWarning extends IconAndMessageDialog
    {
        private Button _delete_host_redirects;
        
        LegacyLoadProfileWarning(Shell shell, String hostnames)
        {
            super(shell);
            // The inherited message field must be set before createMessageArea runs, because that
            // call builds its label from it.
            message = TextFactory.getText("LoadtestConfigEditPanel.Legacy_host_redirect_warning", new Object[] { hostnames });
        }
        @Override
        protected Image getImage() {
            // The dialog uses the error icon.
            return getErrorImage();
        }

        @Override
        protected Control createDialogArea(Composite parent)
        {
            Composite body = new Composite(parent, SWT.NONE);
            body.setLayout(new GridLayout(2, false));

            // createMessageArea fills the two columns with the icon and the message text.
            super.createMessageArea(body);

            Label spacer = new Label(body, SWT.NONE);
            spacer.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false, 3, 1));

            // spacer to line up the checkbox with the message text.
            new Label(body, SWT.NONE);

            // The checkbox sits in a ContextHelpContainer tied to the legacy-features help topic.
            _delete_host_redirects = new Button(new ContextHelpContainer(body, "com.dalvinia.analyzer.help.load_profile_legacy_features"), SWT.CHECK);
            _delete_host_redirects.setText(TextFactory.getText("LoadtestConfigEditPanel.Delete_from_load_configuration"));

            return body;
        }

        @Override
        public void okPressed()
        {
            // The null check covers an OK press before the dialog area, and so the checkbox, was
            // ever created.
            if (_delete_host_redirects != null && _delete_host_redirects.getSelection()) {
            	// Clearing applies to all entries, not just the ones listed in the message.
            	for (LoadProfileEntry e : _profile.getEntries()) {
            		e.setRedirectHost(null);
                }
                // Reapplying the profile refreshes every child panel and reruns validation; with
                // the redirects gone, the legacy check finds no hosts and shows no dialog.
                setProfile(_profile, _repository);
            }

            // The dialog closes only after the profile has been updated.
            super.okPressed();
        }

        @Override
        public void createButtonsForButtonBar(Composite parent)
        {
            // OK is the only button, so closing the window another way skips okPressed and leaves
            // the redirects in place.
            createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
        }
    }
    
    /**
     * Holds at most one background validation Future. Each schedule cancels the previous task, and
     * runs are spaced at least REVALIDATION_DELAY_SECONDS apart from the last completed run.
     */
    class LazyValidator {
        private Future<StatusMessage> _background_validation_task;

        /**
         * Return the warning to display for the load test as a result of this warning.
         */
        public StatusMessage getLastValidationResult()
        {
            // No task scheduled means no result.
            if (_background_validation_task == null) return null;
            
            // An unfinished task yields null, so callers on the UI thread never block; get() after
            // isDone returns at once.
            if (_background_validation_task.isDone()) {
                try {
                    return _background_validation_task.get();
                }
                catch (Exception ex) {
                    // A task that threw, or was cancelled, is only logged, and the caller treats
                    // it as having no message.
                    Debug.log.out("LoadtestConfigEditPanel$LazyValidator - error accessing validation result", ex);
                    return null;
                }
            }
            else {
                return null;
            }
        }
        /**
         * Return the message to display for the result of this validation (null if all was okay, or it was an internal error)
         */
        public StatusMessage getMessageForValidationResult(Exception result)
        {
            // The cast to Object lets the variable be reassigned below to an unwrapped AWS cause.
            Object error = (Object) result;
            if (error == null) return null;
            
            // Translate the reported warning into a nice little message for the user, if we can.
            DetailedError detail = DetailedErrorFactory.createDetailedTestPreflightError((Throwable)error);
            if (detail != null) {
                String message = detail.getLongDescription();
                String help    = detail.getHelpFile();
                return StatusMessage.createBypassableWarningWithHelp(message, null, help);
            }
            
            // An AWS client exception caused by an AWS service exception is unwrapped, so the
            // service error code and message are used instead.
            if (error instanceof AmazonClientException) {
                Throwable cause = ((Exception)error).getCause();
                if (cause instanceof AmazonServiceException) {
                    error = (AmazonServiceException)cause;
                }
            }
            
            if (error instanceof AmazonServiceException) {
                AmazonServiceException ase = (AmazonServiceException)error;
                // Returning null makes this error count as no problem at all.
                if ("RequestLimitExceeded".equals(ase.getErrorCode())) {
                    // Rate limit errors produce no message.
                    return null;
                }
                return StatusMessage.createWarning(ase.getErrorMessage());
            }
            // Any other exception becomes a warning built from its localized message.
            return StatusMessage.createWarning(((Exception)error).getLocalizedMessage(), null);
        }
        public void clearLastValidationResult()
        {
            if (_background_validation_task != null) {
                // cancel(true) also interrupts a running task, and dropping the reference makes
                // getLastValidationResult return null until the next schedule.
                _background_validation_task.cancel(true);
                _background_validation_task = null;
            }
        }
        private Callable<StatusMessage> createValidationTask(final LoadProfile profile, final Repository repo, final boolean warn)
        {
            // The profile, repository and warn flag are captured when the task is scheduled, so a
            // later setProfile does not change what a queued task validates.
            return new Callable<StatusMessage>()
            {   
                @Override
                public StatusMessage call() throws Exception
                {
                    // The cloud validator is configured from the profile's engine assignment
                    // before any check runs.
                    final CloudEngineConfigurationValidator validator = new CloudEngineConfigurationValidator(profile);
                    validator.configure(profile.getEngineAssignmentConfiguration());
                    
                    // Testcase preparation is checked first; cloud accounts are verified only when
                    // the testcases pass.
                    StatusMessage message = getTestcasePreparationResult();
                    if (message == null) {
                        message = getCloudAccountVerificationResult(validator);
                    }
                    
                    // Posted back through AsyncUpdater for this panel. updateWarningStatus there
                    // ignores the result if a warning is already displayed.
                    if (message != null && warn) {
                        final StatusMessage warnmessage = message;
                        AsyncUpdater.asyncIfNotDisposed(LoadProfileEditPanel.this, new Runnable() {
                            @Override
                            public void run() {
                                updateWarningStatus(warnmessage);
                            }});
                    }
                    
                    // The completion time feeds getRevalidationDelay. It is recorded only when
                    // call returns normally, whether or not a message was found.
                    _last_validation_time.set(System.nanoTime());
                    return message;
                }
    
                /**
                 * Returns the resulting exception if there were problems validating the load configuration. Or null if everything's okay.
                 */
                private StatusMessage getTestcasePreparationResult()
                {
                    try {
                        // synchronously validate, for now
                        TestcasePreparation.validateForLoadTest(repo, profile);
                        // Only ReplayValidationFailure is converted into a message; any other
                        // exception escapes call, and the Future then reports no result.
                        return null;
                    }
                    catch (ReplayValidationFailure rvf) {
                        return getMessageForValidationResult(rvf);
                    }
                }
                private StatusMessage getCloudAccountVerificationResult(CloudEngineConfigurationValidator validator) throws Exception {
                    // The reference is shared between the progress callbacks and this method, and
                    // compareAndSet in stepFailed keeps only the first failure.
                    final AtomicReference<StatusMessage> result = new AtomicReference<>();
                    try {
                        validator.awaitCompletion(new ConcurrentStepProgressListener() {
                            
                            @Override
                            public void stepCompleted() {}
                            
                            @Override
                            public void checkForCancellation() throws CancelledOperationException {
                                // Once a failure is recorded, the next cancellation check throws,
                                // stopping the remaining steps.
                                if (result.get() != null) throw new CancelledOperationException("validation failure detected");
                            }
                            
                            @Override
                            public void stepFailed(Exception ex) {
                                ex.printStackTrace();
                                Exception root = ex;
                                // An ExecutionException wrapping an Exception is unwrapped, so the
                                // message describes the underlying failure.
                                if (ex instanceof ExecutionException && ex.getCause() instanceof Exception) {
                                    root = (Exception) ex.getCause();
                                }
                                result.compareAndSet(null, getMessageForValidationResult(root));
                            }
                        });
                    }
                    catch (Exception ex) {
                        // An exception after a recorded failure, such as the cancellation
                        // triggered above, is swallowed and the recorded message returned;
                        // otherwise it propagates out of call.
                        if (result.get() == null) throw ex;
                    }
                    return result.get();
                }
                
            };
        }
        
        /**
         * Remaining wait = delay − time since the last completed run, converted to the requested
         * unit. With a 3 s delay, a run 1 s ago gives 2000 ms; one 5 s ago gives −2000 ms, which
         * scheduleValidation treats as run now.
         */
        private long getRevalidationDelay(TimeUnit unit) {
            final long elapsed_ns  = System.nanoTime() - _last_validation_time.get();
            final long remain_ns   = TimeUnit.SECONDS.toNanos(REVALIDATION_DELAY_SECONDS) - elapsed_ns;
            return unit.convert(remain_ns, TimeUnit.NANOSECONDS);
        }
        
        public void scheduleValidation(final boolean warn)
        {
            // The previous task is cancelled even when the guard below then schedules nothing.
            clearLastValidationResult();
            
            final LoadProfile profile = _profile;
            final Repository  repo    = _repository;
            // Fields are copied into locals once, so the null check and the task see the same
            // profile and repository.
            if (profile == null || repo == null) {
                return;
            }
            
            final Callable<StatusMessage> task = createValidationTask(profile, repo, warn);
            long delay_ms = getRevalidationDelay(TimeUnit.MILLISECONDS);
            if (delay_ms <= 0) {
                // Zero or negative remaining time submits immediately; otherwise the task waits
                // out the rest of the spacing.
                _background_validation_task = VALIDATION_SERVICE.submit(task);
            }
            else {
                _background_validation_task = VALIDATION_SERVICE.schedule(task, delay_ms, TimeUnit.MILLISECONDS);
            }
        }
        /**
         * Starting one full delay in the past makes the very first schedule compute a delay of
         * about zero, so it runs at once.
         */
        final AtomicLong                                             _last_validation_time = new AtomicLong(
                                                                                                System.nanoTime() - TimeUnit.SECONDS.toNanos(REVALIDATION_DELAY_SECONDS));
    }
    /**
     * Parallel to the combo items, index for index.
     */
    private List<BrowserSpecification>                            _browsers      = new ArrayList<BrowserSpecification>();
    private ProfileEditPanel                                      _testcases_panel;
    private ToolItem                                              _run_button;
    private TestPlanSimulationRunner                              _simulation_runner;
    boolean                                                       initialized = false;
    /**
     * The message last shown by updateWarningStatus; while it is a warning, it locks out further
     * updates.
     */
    private StatusMessage                                      _current_status_message = null;
    private boolean _disable_event_handling = false;
    
    private final LazyValidator                                   _lazy_validator            = new LazyValidator();
    /**
     * Shared between the task list and the simulation listener, and read by the local-real-browser
     * warning in revalidateProfile.
     */
    private final EngineCountRecommendation                       _engine_count_recommendation    = new EngineCountRecommendation();
    private final ProfileTaskListElement                                      _task_list;
    private final Link                                        _other_options;
    
    // Debug flag for progress tracing.
    public static boolean _debug_progress = DebugProperties.getDebugState("LoadtestConfigEditPanel.progress");
    /**
     * The minimum spacing between completed background validations, used by getRevalidationDelay.
     */
    final static long REVALIDATION_DELAY_SECONDS = 3;
    
    /**
     * Static, so one executor serves every panel instance.
     */
    final static ScheduledExecutorService VALIDATION_SERVICE;  // Executor service for all configurations
    static {
        SimpleThreadFactory validatorthreads = new SimpleThreadFactory();
        validatorthreads.setThreadGroup(ThreadUtils.getWpiUtilsGroup());
        validatorthreads.setDaemon(Boolean.TRUE);
        validatorthreads.setPriority(Thread.MIN_PRIORITY + 1);
        validatorthreads.setThreadNamePrefix("Load Profile Validator ");
        
        // One daemon thread at just above minimum priority, so validations from all open panels
        // run strictly one after another.
        VALIDATION_SERVICE = new ScheduledThreadPoolExecutor(1, validatorthreads);
    } 
    private final Label _real_browser_prompt;

    private LoadProfile       _profile;
    private Repository        _repository;
    private TestPlanBasePanel _test_plan_base;
    private Combo             _real_browser_selector;



    public void activateTestPlanEditorDialog()
    {
        // This opens the same editor as clicking the predictive graph.
        _test_plan_base.activateEditor();
    }
}
