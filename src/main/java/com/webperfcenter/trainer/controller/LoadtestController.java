/*
 * A singleton: setLoadtest, then start, which spawns a daemon thread that executes run. halt and
 * endTest set flags under the monitor and notify that thread, which otherwise wakes at least every
 * 200 ms to redistribute users, record lost engines and take samples. Each engine becomes an
 * EngineRun, local or remote, and all of them share one LoadStatistics whose totals complete the
 * summary sample. Status changes and progress reach listeners as ProcessEvents, with 100 percent
 * kept for the stop, and the finally block of run always returns to idle so that another test can
 * be set.
 */
package com.webperfcenter.trainer.controller;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;
import com.dalvinia.datamodel.metrics.Sample;
import com.dalvinia.datamodel.metrics.loadtest.EngineMetricSetDefinition;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.datamodel.metrics.loadtest.PeriodSampler;
import com.dalvinia.datamodel.metrics.loadtest.TestSummaryMetricDefinition;
import com.dalvinia.datamodel.metrics.operation.TestCollectionLiveService;
import com.dalvinia.privilege.PrivilegeManager;
import com.dalvinia.repository.Repository;
import com.dalvinia.servers.ServerMonitorConfigurationManager;
import com.dalvinia.util.Duration;
import com.webperfcenter.process.ProcessEvent;
import com.webperfcenter.process.iProcessListener;
import com.webperfcenter.trainer.controller.engines.EngineConfigurationManager;
import com.webperfcenter.trainer.controller.engines.EngineConnectivity;
import com.webperfcenter.trainer.controller.engines.EngineMonitor;
import com.webperfcenter.trainer.controller.engines.EngineTestManager;
import com.webperfcenter.trainer.controller.engines.EngineValidationException;
import com.webperfcenter.trainer.controller.engines.LocalEngineConfiguration;
import com.webperfcenter.trainer.model.LoadProfile;
import com.webperfcenter.trainer.model.RunToCompletionConfiguration;
import com.webperfcenter.trainer.model.TestDurationConfiguration;
import com.webperfcenter.trainer.model.testplan.IHumanReadableTestPlanStep;
import com.webperfcenter.trainer.model.testplan.SteppedLiveTestPlanHarness;
import com.webperfcenter.trainer.server.distributions.UserDistributors;
import com.webperfcenter.util.Debug;
import com.webperfcenter.util.Error;

/**
 * Runs one load test at a time: the profile's users, ramped by its test plan (or its VU profile),
 * are spread over the enabled engines, the local engine running them in this process; a sample of
 * the test summary goes into the result every sample period until the duration has passed or the
 * test is stopped.
 * Status: 0 idle, 1 starting, 2 running, 3 stopping.
 */
public class LoadtestController implements EngineTestManager
{
    /**
     * setStatus maps STARTING, RUNNING and STOPPING to the ProcessEvent type one lower (1 to 0, 2
     * to 1, 3 to 2), and IDLE to STOPPING at 100 percent.
     */
    public static final int IDLE = 0;
    public static final int STARTING = 1;
    public static final int RUNNING = 2;
    public static final int STOPPING = 3;

    public static LoadtestController getInstance()
    {
        return INSTANCE;
    }

    public void addListener(iProcessListener listener)
    {
        _listeners.add(listener);
    }

    public void removeListener(iProcessListener listener)
    {
        _listeners.remove(listener);
    }

    /** The test to run next. */
    public synchronized void setLoadtest(LoadtestResult result, Repository repository)
    {
        // Refused unless idle, so the result and the repository stay those of the running test for
        // its whole life.
        if (_status != IDLE)
            throw new IllegalStateException("A load test is running");
        _result = result;
        _repository = repository;
    }

    public LoadtestResult getTestResult()
    {
        return _result;
    }

    public Repository getRepository()
    {
        return _repository;
    }

    /** Starts the test set with setLoadtest; the start time is wall-clock milliseconds. */
    public synchronized void start(long start_time)
    {
        // The status and the result are both checked under the monitor, so two concurrent calls
        // cannot both start a thread.
        if (_status != IDLE || _result == null)
            throw new IllegalStateException("No load test to start");
        _start_time = start_time;
        _result.setStartTime(start_time);
        _halt = false;
        _end = false;
        LoadProfile profile = _result.getLoadProfile();
        List<IHumanReadableTestPlanStep> steps = profile.getTestPlan() == null ? null : profile.getTestPlan().createTestPlan();
        // An absent or empty test plan leaves _plan null, and usersAt then falls back to the VU
        // profile, or to a single user.
        _plan = steps == null || steps.isEmpty() ? null : new SteppedLiveTestPlanHarness(steps);
        if (_plan != null)
            _plan.setSourceFactoryHint(profile.getTestPlan());
        _to_completion = profile.getTestDurationConfiguration() instanceof RunToCompletionConfiguration;
        // The duration comes from the configuration's estimate, or else from the profile's own
        // estimate. It ends a timed test and scales the percentage; for run to completion it only
        // scales the percentage.
        TestDurationConfiguration duration = profile.getTestDurationConfiguration();
        Duration estimate = duration == null ? null : duration.getEstimatedDuration(profile);
        _duration_ms = estimate == null ? profile.estimateTotalDuration() : estimate.toMilliSeconds();
        // STARTING is fired here, on the caller's thread, before the controller thread exists.
        setStatus(STARTING);
        _thread = new Thread(this::run, "Load test controller");
        // A daemon thread, so a running test does not keep the VM from exiting.
        _thread.setDaemon(true);
        _thread.start();
    }

    /** Stops at once: the users stop after their current transaction. */
    public void halt()
    {
        synchronized (this)
        {
            if (_status == IDLE)
                return;
            // _halt makes the engines stop at once after the loop, while _end alone ends the loop;
            // notifyAll wakes the controller thread from its wait.
            _halt = true;
            _end = true;
            notifyAll();
        }
        // The engines are told outside the monitor; _runs is copy-on-write, so this loop iterates
        // a snapshot while run adds or clears entries.
        for (EngineRun run : _runs)
            run.stop(true);
    }

    /** Stops naturally: the users stop after their current testcase. */
    public void endTest()
    {
        synchronized (this)
        {
            if (_status == IDLE)
                return;
            _end = true;
            notifyAll();
        }
        for (EngineRun run : _runs)
            run.stop(false);
    }

    public synchronized int getStatus()
    {
        return _status;
    }

    public boolean isActive()
    {
        return getStatus() != IDLE;
    }

    public long getStartTime()
    {
        return _start_time;
    }

    public long getElapsedTime()
    {
        return isActive() ? System.currentTimeMillis() - _start_time : 0;
    }

    public int getPercentageDone()
    {
        if (!isActive() || _duration_ms <= 0)
            return 0;
        return (int)Math.min(100, getElapsedTime() * 100 / _duration_ms);
    }

    public TestDurationConfiguration getTestDurationConfiguration()
    {
        LoadtestResult result = _result;
        return result == null ? null : result.getLoadProfile().getTestDurationConfiguration();
    }

    /** The running test plan (a SteppedLiveTestPlanHarness), or null. */
    public Object getActiveTestPlan()
    {
        return _plan;
    }

    public UserDistributors getUserDistributor()
    {
        return _distributor;
    }

    public void setUserDistributor(UserDistributors distributor)
    {
        _distributor = distributor;
    }

    public void doToEachEngine(PerEngineAction action, PerEngineAction failure_action, int parallelism)
    {
        // The engines are called one after another, in _runs order. A failing action has its
        // exception stored in the call result before failure_action sees it, a failing
        // failure_action is only logged, and the remaining engines are still called.
        for (EngineRun run : _runs)
        {
            EngineCallResult call = new EngineCallResult(run._monitor);
            try
            {
                action.call(call);
            }
            catch (Exception e)
            {
                call._failure = e;
                if (failure_action != null)
                {
                    try
                    {
                        failure_action.call(call);
                    }
                    catch (Exception e2)
                    {
                        Debug.log.out("LoadtestController.doToEachEngine() - failure action failed", e2);
                    }
                }
            }
        }
    }

    private void run()
    {
        LoadtestResult result = _result;
        LoadProfile profile = result.getLoadProfile();
        // The live service and the sampler are made for each test, so nothing from an earlier test
        // is published into this one.
        _service = new TestCollectionLiveService(result);
        // the sets of the pages, transactions and testcases are published as they are sampled;
        // the summary's values are completed with the totals of every engine first
        PeriodSampler sampler = new PeriodSampler(result)
        {
            @Override
            protected void addSample(MetricSetDefinition def, long elapsed_ms, Object[] values)
            {
                // The definitions are compared by identity: the summary's array is held back for
                // addSample to complete and publish, and every other set is published as it is
                // sampled.
                if (def == result.getDefinition().getTestSummaryDefinition())
                    _summary_values = values;
                else
                    _service.publish(def.getSetId(), new Sample(elapsed_ms, values));
            }
        };
        _stats = new LoadStatistics(_start_time, sampler);
        _sampler = sampler;
        _last_sample = 0;
        _service.activate();
        // The server monitors publish into this test's service until the finally block sets it
        // back to null.
        ServerMonitorConfigurationManager.INSTANCE.getMonitorManager().setActiveService(_service);
        try
        {
            List<EngineMonitor> engines = EngineConfigurationManager.INSTANCE.getPlaybackManager().getEngineList();
            // With no engine configured, the local engine is enabled if its configuration allows
            // it and the list is read again; an empty list otherwise runs no users, since
            // distribute returns early.
            if (engines.isEmpty() && LocalEngineConfiguration.INSTANCE.shouldAutomaticallyEnable())
            {
                LocalEngineConfiguration.INSTANCE.enable();
                engines = EngineConfigurationManager.INSTANCE.getPlaybackManager().getEngineList();
            }
            for (EngineMonitor monitor : engines)
            {
                // Each engine gets its own metric set in the result definition, registered in the
                // result's set map, before its run is built.
                monitor.setActiveEngineDefinitions(result.getDefinition().addEngine(monitor.getConfiguration().getEngineName()));
                result.getMetricSetMap().addSets(monitor.getActiveEngineDefinitions());
                // An engine with no remote connection is this VM and runs its users here; the
                // others are driven remotely and are given the test duration.
                _runs.add(monitor.getRemoteConnection() == null
                    ? new LocalEngineRun(monitor, result, _repository, _stats, _to_completion)
                    : new RemoteEngineRun(monitor, profile, _stats, _duration_ms));
            }
            // From here the playback manager routes engine calls (doToEachEngine) to this
            // controller; finally sets it back to null.
            EngineConfigurationManager.INSTANCE.getPlaybackManager().setTestManager(this);
            setStatus(RUNNING);
            // The sample period in ms is 1000 when unset and otherwise at least 100, so 50 ms
            // becomes 100.
            long period = profile.getSamplePeriod() == null ? 1000 : Math.max(100, profile.getSamplePeriod().toMilliSeconds());
            long next_sample = _start_time + period;
            long next_progress = _start_time + 1000;
            while (true)
            {
                long elapsed = System.currentTimeMillis() - _start_time;
                synchronized (this)
                {
                    // Read under the monitor because halt and endTest write _end there. The loop
                    // ends on a stop, on the duration for a timed test, or, for run to completion,
                    // once every engine with users is done.
                    if (_end || (!_to_completion && elapsed >= _duration_ms) || (_to_completion && isComplete()))
                        break;
                }
                // The users are worked out and spread again on every pass, so a ramp follows the
                // plan within at most one wait.
                distribute(usersAt(profile, elapsed));
                // the peak users, also of a test stopped before its first sample
                int running = 0;
                for (EngineRun run : _runs)
                    running += run.getUsers();
                result.noteUsers(running);
                // an engine lost goes into the result when it is lost
                for (String failure : _stats.takeEngineFailures())
                    result.addError(new Error(EngineConnectivity.LOST, failure, System.currentTimeMillis() - _start_time, null));
                synchronized (this)
                {
                    // Waits until the next sample but at most 200 ms, and not at all once a stop
                    // has been asked; notifyAll from halt or endTest cuts the wait short.
                    long wait = next_sample - System.currentTimeMillis();
                    if (wait > 0 && !_end)
                        wait(Math.min(wait, 200));
                }
                // next_sample moves by whole periods from the start, so samples stay on a fixed
                // grid (1000, 2000, 3000 ms for a 1000 ms period), and a pass that runs late
                // catches up one sample per pass.
                boolean sampled = System.currentTimeMillis() >= next_sample;
                if (sampled)
                {
                    addSample(result, next_sample);
                    next_sample += period;
                }
                // listeners follow the progress of the running test after each sample and each
                // second (a result editor opened on a short test shows it before the test ends)
                if (sampled || System.currentTimeMillis() >= next_progress)
                {
                    next_progress = System.currentTimeMillis() + 1000;
                    fire(new ProcessEvent(this, ProcessEvent.RUNNING, getRunningPercentage()));
                }
            }
            // the last progress of the running test, for an editor that began waiting since the last one
            fire(new ProcessEvent(this, ProcessEvent.RUNNING, getRunningPercentage()));
            // Stopping: the engines are told (at once only after halt), all of them are waited
            // for, and a last sample records what they did while stopping.
            setStatus(STOPPING);
            for (EngineRun run : _runs)
                run.stop(_halt);
            for (EngineRun run : _runs)
                run.waitForStop();
            addSample(result, System.currentTimeMillis());
        }
        catch (InterruptedException e)
        {
            // An interrupt skips the waits and the last sample; the finally block still cleans up.
            Debug.log.out("LoadtestController.run() - interrupted");
        }
        catch (EngineValidationException | RuntimeException e)
        {
            // The failure goes into the result as an error timed from the start, and to the user
            // through ControllerLogging.
            Debug.log.out("LoadtestController.run() - load test failed", e);
            result.addError(new Error(e.getMessage(), e.toString(), System.currentTimeMillis() - _start_time, e));
            ControllerLogging.log(e);
        }
        finally
        {
            // This runs in every case: stop(true) is called even on engines that have already
            // stopped, each engine's definitions are dropped, engines lost in the meantime are
            // recorded, and the status goes back to IDLE last, so setLoadtest and start are
            // accepted only after cleanup.
            for (EngineRun run : _runs)
            {
                run.stop(true);
                run._monitor.setActiveEngineDefinitions(null);
            }
            EngineConfigurationManager.INSTANCE.getPlaybackManager().setTestManager(null);
            for (String failure : _stats.takeEngineFailures())
                result.addError(new Error(EngineConnectivity.LOST, failure, System.currentTimeMillis() - _start_time, null));
            result.setStopTime(System.currentTimeMillis());
            ServerMonitorConfigurationManager.INSTANCE.getMonitorManager().setActiveService(null);
            _service.deactivate();
            _runs.clear();
            _plan = null;
            setStatus(IDLE);
        }
    }

    /** Every engine that ran users is done (an engine given no users takes no part). */
    private boolean isComplete()
    {
        // If engine A is complete and engine B has 0 users and is not complete, the result is
        // true; if B had 5 users it is false. With no engine complete the result is false, so the
        // test does not end before any engine has finished.
        boolean any = false;
        for (EngineRun run : _runs)
            if (run.isComplete())
                any = true;
            else if (run.getUsers() > 0)
                return false;
        return any;
    }

    /** The users the plan (or VU profile) asks for, never more than the licence allows. */
    private int usersAt(LoadProfile profile, long elapsed)
    {
        // One user when there is neither a plan nor a VU profile.
        long users = 1;
        if (_plan != null)
            users = _plan.advance(elapsed);
        else if (profile.getVUProfile() != null)
            users = profile.getVUProfile().getUsersAt(elapsed);
        // The licence's maximum caps the count, and the cast comes after the min, so a large long
        // from the plan cannot wrap.
        return (int)Math.min(users, PrivilegeManager.getInstance().getLoadTestPrivileges().getMaxUsers());
    }

    /** Spreads the users over the engines by the user distributor; an engine lost is given none. */
    private void distribute(int users)
    {
        // Only remote runs can be left out as lost; their share goes to the remaining engines.
        List<EngineRun> runs = new java.util.ArrayList<EngineRun>();
        for (EngineRun run : _runs)
            if (!(run instanceof RemoteEngineRun && ((RemoteEngineRun)run).isLost()))
                runs.add(run);
        if (runs.isEmpty())
            return;
        int[] capacities = new int[runs.size()];
        // Every engine has the same capacity, and share i is given to the i-th remaining run in
        // _runs order.
        java.util.Arrays.fill(capacities, LoadProfile.USERS_PER_ENGINE);
        int[] share = _distributor.distribute(users, capacities);
        for (int i = 0; i < share.length; i++)
            runs.get(i).setUsers(share[i]);
    }

    private void addSample(LoadtestResult result, long time)
    {
        TestSummaryMetricDefinition def = result.getDefinition().getTestSummaryDefinition();
        // The users summed here are the ones both the sampler and the summary report.
        int users = 0;
        for (EngineRun run : _runs)
            users += run.getUsers();
        // the period's errors go into the result, and into the sample for the views that follow it
        List<Error> errors = _stats.takeErrors(result.getLoadProfile().getMaxRecordedErrors() - result.getErrors().size());
        // takeErrors was given the room left under the profile's limit: with a limit of 100 and 95
        // errors already recorded, at most 5 come back, and any others from the period are
        // dropped.
        for (Error error : errors)
            result.addError(error);
        // flush comes before fill: the summary array it hands to addSample is stored in
        // _summary_values, which fill then completes. The second argument is the time since the
        // last sample.
        _sampler.flush(time - _start_time, time - _start_time - _last_sample, users);
        _last_sample = time - _start_time;
        Object[] values = _summary_values;
        _stats.fill(def, values, time - _start_time, users, errors);
        // a sample's time is the time elapsed in the test (as charts and tables show it)
        _service.publish(def.getSetId(), new Sample(time - _start_time, values));
        // each engine's users and capacity
        for (EngineRun run : _runs)
        {
            EngineMetricSetDefinition engine = run._monitor.getActiveEngineDefinitions();
            // The definitions are null once they have been cleared for the engine; such an engine
            // publishes no sample.
            if (engine == null)
                continue;
            Object[] engine_values = new Object[engine.getNumberDefinitions()];
            setValue(engine, engine_values, PredefinedMetricDefinition.ELAPSED_TIME, time - _start_time);
            setValue(engine, engine_values, PredefinedMetricDefinition.ENGINE_USERS, (long)run.getUsers());
            setValue(engine, engine_values, PredefinedMetricDefinition.ENGINE_TOTAL_CAP, (long)LoadProfile.USERS_PER_ENGINE);
            // the local engine is this VM, running while the test does; a remote engine's figures
            // are those it reported (none where it gave none)
            Object[] figures = run._monitor.getRemoteConnection() != null ? run._monitor.getReportedStatus()
                : new Object[] { com.webperfcenter.util.TextFactory.getText(getStatus() == RUNNING ? "EngineStatus.running" : "EngineStatus.stopped"), cpuPercent(), vmMemoryPercent() };
            // The figures are read by position: status, processor percent, then memory percent.
            setValue(engine, engine_values, PredefinedMetricDefinition.ENGINE_STATUS, figures[0]);
            setValue(engine, engine_values, PredefinedMetricDefinition.CPU_PCT, figures[1]);
            setValue(engine, engine_values, PredefinedMetricDefinition.VM_MEMORY_PCT, figures[2]);
            _service.publish(engine.getSetId(), new Sample(time - _start_time, engine_values));
        }
    }

    /** Processor use in percent: the system load over the processors (0 when the platform does not tell). */
    private static Double cpuPercent()
    {
        java.lang.management.OperatingSystemMXBean os = java.lang.management.ManagementFactory.getOperatingSystemMXBean();
        double load = os.getSystemLoadAverage();
        // A negative load average means none is available; a load of 2.0 on 4 processors gives 50,
        // and a load above the processor count is capped at 100.
        return load < 0 ? 0.0 : Math.min(100.0, load * 100 / os.getAvailableProcessors());
    }

    /** Heap in use as a percentage of the maximum heap of this VM. */
    private static Double vmMemoryPercent()
    {
        Runtime runtime = Runtime.getRuntime();
        // Used heap is total minus free, so 300 MB used with a 1200 MB maximum gives 25.0.
        return (runtime.totalMemory() - runtime.freeMemory()) * 100.0 / runtime.maxMemory();
    }

    private static void setValue(EngineMetricSetDefinition def, Object[] values, PredefinedMetricDefinition metric, Object value)
    {
        int index = def.findDefinitionIndex(metric);
        if (index >= 0 && index < values.length)
            values[index] = value;
    }

    private void setStatus(int status)
    {
        synchronized (this)
        {
            _status = status;
        }
        // The event is fired after the monitor is released, so listener code never runs while the
        // lock is held.
        int type = status == IDLE ? ProcessEvent.STOPPING : status - 1;
        fire(new ProcessEvent(this, type, status == IDLE ? 100 : getRunningPercentage()));
    }

    /** The progress of a test that has not stopped yet: 100 percent means stopped to listeners. */
    private int getRunningPercentage()
    {
        // A timed test past its duration that is still stopping reports 99.
        return Math.min(99, getPercentageDone());
    }

    private void fire(ProcessEvent event)
    {
        // The list is copy-on-write, so listeners may add or remove themselves during update; a
        // listener that throws is logged and the others still hear the event.
        for (iProcessListener l : _listeners)
        {
            try
            {
                l.update(event);
            }
            catch (RuntimeException e)
            {
                Debug.log.out("LoadtestController - listener failed", e);
            }
        }
    }

    private static final LoadtestController INSTANCE = new LoadtestController();

    private final List<iProcessListener> _listeners = new CopyOnWriteArrayList<iProcessListener>();
    private final List<EngineRun> _runs = new CopyOnWriteArrayList<EngineRun>();
    /**
     * _status and _end are read and written under the monitor.
     */
    private int _status = IDLE;
    private volatile LoadtestResult _result;
    private volatile Repository _repository;
    private volatile long _start_time;
    private volatile long _duration_ms;
    private volatile SteppedLiveTestPlanHarness _plan;
    /**
     * The distributor defaults to the current one when the class loads and can be replaced between
     * passes.
     */
    private volatile UserDistributors _distributor = UserDistributors.getCurrentUserDistributor();
    private volatile LoadStatistics _stats;
    private volatile PeriodSampler _sampler;
    private Object[] _summary_values;
    /**
     * The elapsed ms of the last sample, read and written only by the controller thread.
     */
    private long _last_sample;
    private volatile TestCollectionLiveService _service;
    private volatile boolean _to_completion;
    private boolean _halt;
    private boolean _end;
    private Thread _thread;
}
