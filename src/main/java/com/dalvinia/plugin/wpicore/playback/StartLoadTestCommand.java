package com.dalvinia.plugin.wpicore.playback;

import com.webperfcenter.net.ssl.ClientCertificateManager;
import com.webperfcenter.trainer.controller.LoadtestController;
import com.webperfcenter.trainer.controller.engines.EngineConfiguration;
import com.webperfcenter.trainer.model.LPValidation;
import com.webperfcenter.trainer.model.LPValidationState;
import com.webperfcenter.trainer.model.LoadProfile;
import com.webperfcenter.trainer.model.LoadProfileEntry;
import com.webperfcenter.util.Debug;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.analyzer.testvalidation.ReplayValidationFailure;
import com.dalvinia.analyzer.testvalidation.TestcasePreparation;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.plugin.wpicore.editors.loadtestresults.LoadtestResultEditorInput;
import com.dalvinia.plugin.wpicore.product.ApplicationModeDialog;
import com.dalvinia.plugin.wpicore.verification.ReplayStatusCheck;
import com.dalvinia.privilege.ApplicationMode;
import com.dalvinia.privilege.PrivilegeManager;
import com.dalvinia.realbrowsers.model.testcase.ITestcase;
import com.dalvinia.repository.Repository;
import com.dalvinia.util.Duration;
import com.dalvinia.util.usage.SessionLog;
import com.dalvinia.util.usage.UsageLoggingManager;

import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;

/**
 * StartLoadTest will handle the details of launching a loadtest from the application.
 */
public class StartLoadTestCommand extends LoadTestPreparations
    implements SchedulableCommand
{
    /**
     * Stays null until startTestNow creates the result.
     */
    private LoadtestResult _result;    
    private final Repository _repository;
    private final IWorkbenchWindow _window;

    public StartLoadTestCommand(LoadProfile profile, Repository repository, IWorkbenchWindow window)
    {
        super(profile, window);
    	_repository = repository;
    	_window = window;
    }

    /**
     * Check the load profile against the current application mode, and ask the
     * user if he wants to continue if the current app mode can't support the lp
     * @return Whether or not the user still wants to test
     */
    private boolean adjustApplicationModeForProfile()
    {
        // Check the automation mix for this load profile.  If it includes anything
        // that requires Load Tester Pro, ask the user to switch the application
        // mode -- this is a UI experience, as opposed to an automatic adjustment.
        LPValidation lpv = new LPValidation();
        // Returns false if the user declines the mode switch or the license confirmation.
        // Otherwise returns true.
        LPValidationState state = lpv.validate(_profile);
        if (state.contains(LPValidationState.Warnings.RECOMMEND_LOAD_TESTER_PRO))
        {
            ApplicationModeDialog dialog = new ApplicationModeDialog(null);

            // Cancel unless the returned mode is Mode.LOADTESTER
            if (ApplicationMode.Mode.LOADTESTER != dialog.requestNewMode(ApplicationMode.Mode.LOADTESTER)) return false;
        }

        // If the maximum potential load is greater than licensed, ask the user whether to continue
        long license_limit = PrivilegeManager.getInstance().getLoadTestPrivileges().getMaxUsers();
        // Example: an estimated maximum of 500 users against a license limit of 250 asks for
        // confirmation, quoting 250. OK continues.
        if ( _profile.getEstimatedMaxUsers() > license_limit )
        {
            boolean ok = MessageDialog.openConfirm(_window.getShell(),
                TextFactory.getText("StartLoadTestCommand.limited_by_license.title"),
                TextFactory.getText("StartLoadTestCommand.limited_by_license.message",
                new Object[]{Long.valueOf(license_limit)}));
            if (!ok) return false;
        }
        return true;
    }

    /**
     * Checks run in a fixed order, and many of them open dialogs. The first one that fails stops
     * validation, so later prompts never appear. Testcase validation runs last, after the user has
     * accepted every prompt.
     */
    public boolean validate()
    {
        // Refuse to start while the controller is not idle (status 0)
        LoadtestController controller = LoadtestController.getInstance();
        // A controller status other than 0 means a test is already active.
        if (controller.getStatus() != 0)
        {
            MessageDialog.openError(_window.getShell(),
                         TextFactory.getText("StartLoadTestCommand.already_running.title"),
                         TextFactory.getText("StartLoadTestCommand.already_running.message"));
            return false;
        }

        // Now check to ensure all testcases within LoadProfile are valid to replay
        List<LoadProfileEntry> entries = _profile.getEntries();
        for (LoadProfileEntry entry : entries)
        {
            ITestcase tc = entry.getITestcase();
            
            if (!ReplayStatusCheck.validToReplay(tc, _repository))
                return false; // not able to load test this profile
        }

        if (!adjustApplicationModeForProfile()) return false;


        // Warn if there are no replays
        if (!checkReplaysAcceptable()) return false;

        if (cancelOnDisabledAutoEngine()) return false;

        // Before verifying testcase preparation, check to see if a LoadTest Cloud Engine is being deployed
        if (!approveCloudEngineLaunch()) return false;
        
        // Validate the testcases for the load test
        try {
            TestcasePreparation.validateForLoadTest(_repository, _profile);
        } catch (ReplayValidationFailure rvf) {
        	ReplayStatusCheck.handleError(rvf);
        	return false;
        }

        return true;
    }

    private boolean checkReplaysAcceptable() {
        // Bandwidth-only metric collection skips the replay requirement entirely.
        if (_profile.getMetricCollectionConfig().isBandwidthMetricsOnly()) {
            return true;
        }

        // A TreeSet lists the names sorted and only once, even if one testcase appears in several
        // entries.
        final Set<String> testcases_without_replays = new TreeSet<String>();
         
        List<LoadProfileEntry> entries = _profile.getEntries();
        for (LoadProfileEntry entry : entries) {
            ITestcase testcase = entry.getITestcase();
            if (!testcase.lastReplayIsSuccessful()) {
                testcases_without_replays.add(testcase.getName());
            }
        }
        
        if (testcases_without_replays.isEmpty()) {
            return true;
        } else {
            LoadTestNoReplaysDialog dialog = new LoadTestNoReplaysDialog(getShell(), testcases_without_replays);
            dialog.open();
            return dialog.isOkToTest();
        }
    }

    /**
     * Returns true to abort. Only residual engines marked for automatic enabling are counted.
     * Example: 3 intended and 2 enabled shows the dialog. Only an explicit cancel aborts,
     * otherwise the test goes on with fewer engines.
     */
    private boolean cancelOnDisabledAutoEngine() {
        int intended_engines = 0;
        int enabled_engines = 0;
        
        for (EngineConfiguration engine : getAssignmentSimulationResult().getResidualEngines())
        {
            if (engine.shouldAutomaticallyEnable()) {
                intended_engines++;
                if (engine.isEnabled()) enabled_engines++;
            }
        }
        
        if (enabled_engines < intended_engines)
        {
            // Prompt
        	EnginesNotEnabledDialog engines_not_enabled = new EnginesNotEnabledDialog(_window.getShell());
        	engines_not_enabled.open();
        	if (engines_not_enabled.isCancelled())
        		return true;
        }
        return false;
    }
    
    /**
     * The fully-fledged schedulable creates its own UI
     */
    @Override
    public void run(boolean unattended)
    {
        // The unattended mask is CANCEL alone, replacing the default ERROR|CANCEL. So a
        // preparation that ends in error still starts the test, after up to
        // DEFAULT_UNATTENDED_RETRIES retries.
        JobScheduler scheduler = new JobScheduler();
        if (unattended)
        {
            scheduler.setRetryCount(DEFAULT_UNATTENDED_RETRIES);
            scheduler.setDoNotStartOn(IStatus.CANCEL);
        }
        scheduler.scheduleJob();
    }

    public class JobScheduler
    {
        JobScheduler()
        {
            // Default behavior - do not start on cancel or error
            setDoNotStartOn(IStatus.ERROR | IStatus.CANCEL);
            
            _job = new PrepareLoadEnginesJob(_profile);
            _job.addJobChangeListener(new JobChangeAdapter() {
                public void done(IJobChangeEvent event)
                {
                    IStatus status = event.getResult();
                    // IStatus.matches is true when the severity shares a bit with the mask. A mask
                    // of 0, set by setForceStart, lets every result through.
                    if (status.matches(_no_start_mask)) {
                        return;
                    }

                    // Schedule on the UI thread
                    Display display = PlatformUI.getWorkbench().getDisplay();                
                    // The done callback runs off the UI thread. Dialogs and the editor opening in
                    // startTestNow need the display thread.
                    display.asyncExec(new Runnable() {
                        @Override
                        public void run()
                        {
                            // Ask before starting if preparation took long
                            if (!_force_start && getElapsedTimeSinceFirstAttempt(TimeUnit.SECONDS) > PREPARE_TIME_SEC_BEFORE_READY_START_DIALOG)
                            {
                                boolean proceed = LoadTestReadyToStartDialog.openStartIn(getShell(),
                                        _profile, READY_START_DIALOG_DURATION_AFTER_PREPARE);
                                if (!proceed) return;
                            }
                            
                            startTestNow();
                        }
                    });

                }
            });

            // Automatically add this scheduler to the monitoring collection.
            PrepareLoadEnginesJobMonitor.monitor(_window, _job, this);
        }

        public void scheduleJob()
        {
            _job.schedule();
        }
        
        long getElapsedTimeSinceFirstAttempt(TimeUnit unit)
        {
            // convert truncates, so 20.9 s counts as 20 and does not exceed the 20 s threshold.
            return unit.convert( System.nanoTime() - _timestamp_first_attempt, TimeUnit.NANOSECONDS );
        }
        
        public void setDoNotStartOn(int abortmask)
        {
            _no_start_mask = abortmask;
        }
        
        public void setRetryCount(int retries)
        {
            _job.setRetryCount(retries);
        }
        
        public void setForceStart()
        {
            _force_start = true;
            _no_start_mask = 0; // there's nothing that will stop us now
        }
       
        boolean _force_start = false;
        private final PrepareLoadEnginesJob _job;
        /**
         * Set when the scheduler is built, so time spent on retries counts toward the elapsed
         * time.
         */
        private final long _timestamp_first_attempt = System.nanoTime();        
        
        int _no_start_mask;        
    }

    /**
     * The result is created and registered with the repository and controller before start. The
     * certificate datasets are also handed over before start.
     */
    void startTestNow() {
        // Perform one final check to ensure that the prepared testcases are ready
        try {
            TestcasePreparation.preflightForLoadTest(_repository, _profile);
        } catch (ReplayValidationFailure rvf) {
            // This should not happen, so log it
            Debug.log.out("StartLoadTestCommand.startTestNow() - preflight failed, but load test preflight should have already been completed", rvf);
            ReplayStatusCheck.handleError(rvf);
            return;
        }

        _result = new LoadtestResult(_profile, _repository, _profile.getMetricCollectionConfig());
        _repository.addLoadtestResult(_result);
        LoadtestController controller = LoadtestController.getInstance();
        controller.setLoadtest(_result, _repository);

        // Hand the repository datasets to the client certificate manager
        ClientCertificateManager.getInstance().setDatasets(_repository.getDatasetList());

        // The start time is wall-clock milliseconds.
        controller.start(System.currentTimeMillis());
        if (_profile.includesBrowserTestcases()) {
            UsageLoggingManager.getInstance().getSessionLog().incrementFeatureCount(SessionLog.FEATURE_LOADTEST_RB);
        } else {
            UsageLoggingManager.getInstance().getSessionLog().incrementFeatureCount(SessionLog.FEATURE_LOADTEST);
        }

        // Open the new result editor
        try {
            _window.getActivePage().openEditor(
                    new LoadtestResultEditorInput(_repository.getFilePath(), _result.getName(), true,
                                                  _result.getMetadata()),
                                                  "com.dalvinia.plugin.wpicore.editors.loadtestresults.LoadtestResultEditor");
        } catch (PartInitException e) {
            // A failure to open the editor is only logged. The test already started keeps running.
            Debug.log.out("StartLoadTestAction.run() - unable to open result editor.", e);
        }
    }

    public LoadtestResult getResult()
    {
        return _result;
    }

    @Override
    public String getName()
    {
        return TextFactory.getText("StartLoadTestCommand.name", new Object[]{_profile.getName()});
    }

    // Static Members
    static final Duration READY_START_DIALOG_DURATION_AFTER_PREPARE = new Duration(10L, Duration.Unit.SECONDS);
    
    /**
     * Preparation time in seconds after which the ready-to-start dialog
     * is shown instead of starting the test immediately.
     */
    final static int PREPARE_TIME_SEC_BEFORE_READY_START_DIALOG = 20;

    private static int DEFAULT_UNATTENDED_RETRIES = 2;
}
