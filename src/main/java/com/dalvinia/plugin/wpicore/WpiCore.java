/*
 * Plug-in activator that boots and tears down the application's core UI services. Construction
 * records the shared instance and creates a low-priority daemon scheduler. The framework then
 * calls start(), which sets up display-bound caches, recorder and proxy state, workbench trackers,
 * repository observers, license listeners and deferred checks in a fixed order, and ends by
 * posting work to the display thread. Shutdown runs in two stages. Workbench listeners may veto
 * shutdown or stop busy work, and they close repositories when the last window goes. stop() then
 * restores OS proxy settings, drains executors and saves properties. The diagnostic helpers gather
 * logs, configuration summaries and license data for support reports.
 */
package com.dalvinia.plugin.wpicore;

import com.webperfcenter.browser.Browser;
import com.webperfcenter.browser.BrowserConfigurationManager;
import com.webperfcenter.browser.BrowserProxySettings;
import com.webperfcenter.browser.OSXProxySettings;
import com.webperfcenter.browser.SavedBrowserConfig;
import com.webperfcenter.trainer.controller.ControllerLogging;
import com.webperfcenter.trainer.controller.LoadtestController;
import com.webperfcenter.trainer.controller.engines.CloudEngineStateManager;
import com.webperfcenter.trainer.controller.engines.EngineConfigurationManager;
import com.webperfcenter.trainer.model.SystemProperties;
import com.webperfcenter.trainer.recorder.Recorder;
import com.webperfcenter.trainer.server.SystemFactory;
import com.webperfcenter.util.Debug;
import com.webperfcenter.util.FileAndConsoleLogger;
import com.webperfcenter.util.TextFactory;
import com.peltanor.plugin.wpicore.navigator2.actions.RecentlyUsedSupport;
import com.peltanor.wptwebservice.WebServiceHub;
import com.dalvinia.analyzer.FeatureFaultLog;
import com.dalvinia.analyzer.replay.Replayer;
import com.dalvinia.analyzer.test.TestManager;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;
import com.dalvinia.monitoring.ISystemPerformanceMonitor;
import com.dalvinia.monitoring.PerformanceMonitorException;
import com.dalvinia.monitoring.PredefinedCounterDescriptor;
import com.dalvinia.net.http.auth.FixedIdentity;
import com.dalvinia.net.http.auth.UiPromptAccess;
import com.dalvinia.net.http.proxy.ProxyAddressFactoryToSunProxySelectorAdapter;
import com.dalvinia.net.http.proxy.ProxyConfigurationChangeListener;
import com.dalvinia.net.http.proxy.ProxyConfigurationManager;
import com.dalvinia.plugin.wpicore.browser.BrowserLaunchSynchronizer;
import com.dalvinia.plugin.wpicore.dialogs.AuthenticationRequiredDialog;
import com.dalvinia.plugin.wpicore.dialogs.MultiDetailedErrorDialog;
import com.dalvinia.plugin.wpicore.dialogs.PortWarningDialog;
import com.dalvinia.plugin.wpicore.dialogs.RepositoryWarningDialog;
import com.dalvinia.plugin.wpicore.editors.EditorManager;
import com.dalvinia.plugin.wpicore.editors.loadtestresults.TerminateCloudEnginesDialog;
import com.dalvinia.plugin.wpicore.playback.loadtest.listeners.LoadTestUIEventNotificationListeners;
import com.dalvinia.plugin.wpicore.portal.AccountActionDialog;
import com.dalvinia.plugin.wpicore.prefs.PropertiesStoreToIPreferenceStoreAdapter;
import com.dalvinia.plugin.wpicore.prefs.license.MultipleLicensesWarning;
import com.dalvinia.plugin.wpicore.privilege.DemoConflictUiHandler;
import com.dalvinia.plugin.wpicore.privilege.LicenseDisabledNotifier;
import com.dalvinia.plugin.wpicore.privilege.LicenseExpiredNotifier;
import com.dalvinia.plugin.wpicore.privilege.LicenseUpgradeChecker;
import com.dalvinia.plugin.wpicore.privilege.LicenseVersionUpgradeHandler;
import com.dalvinia.plugin.wpicore.privilege.PortalLicenseValidator;
import com.dalvinia.plugin.wpicore.product.DemoAdvisorDialog;
import com.dalvinia.plugin.wpicore.recording.RecordingFailureListener;
import com.dalvinia.plugin.wpicore.repository.CoreRepoSaveManager;
import com.dalvinia.plugin.wpicore.repository.ExtendedRepositoryFailureHandler;
import com.dalvinia.plugin.wpicore.support.SupportWizard;
import com.dalvinia.plugin.wpicore.upgrade.NewReleaseChecker;
import com.dalvinia.plugin.wpicore.utils.CoreThreadUtils;
import com.dalvinia.plugin.wpicore.view.ViewManager;
import com.dalvinia.plugin.wpicore.view.engines.EngineAutoEnableFailureAlertHandler;
import com.dalvinia.plugin.wpicore.view.selection.RefreshManager;
import com.dalvinia.plugin.wpicore.wizards.agentlogmerger.AgentLogMerger;
import com.dalvinia.plugin.wpicore.workbench.ActiveWindowShellProvider;
import com.dalvinia.plugin.wpicore.workbench.WorkbenchUtils;
import com.dalvinia.plugin.wpicore.workbench.WorkbenchWindowTask;
import com.dalvinia.plugin.wpicore.workbench.operation.ActiveLoadTestModificationProhibiter;
import com.dalvinia.plugin.wpicore.workbench.operation.ActiveReplayTestcaseModificationProhibiter;
import com.dalvinia.privilege.ApplicationMode;
import com.dalvinia.privilege.ApplicationModeListener;
import com.dalvinia.privilege.CurrentLicenseVersion;
import com.dalvinia.privilege.DemoConflictMonitor;
import com.dalvinia.privilege.PrivilegeManager;
import com.dalvinia.privilege.PrivilegeSet;
import com.dalvinia.repository.Repository;
import com.dalvinia.repository.RepositoryManager;
import com.dalvinia.repository.WptRepository;
import com.dalvinia.repository.extended.ExtendedWptRepository;
import com.dalvinia.swt.PasswordDialog;
import com.dalvinia.swt.WPImageCache;
import com.dalvinia.swt.WorkbenchTitleManager;
import com.dalvinia.swt.async.AsyncUpdateTarget;
import com.dalvinia.swt.async.AsyncUpdater;
import com.dalvinia.swt.async.MessageDialogUpdate;
import com.dalvinia.swt.diagnostics.DisplayDeadlockDetector;
import com.dalvinia.util.DetailedError;
import com.dalvinia.util.FileUtilities;
import com.dalvinia.util.threads.SimpleThreadFactory;
import com.dalvinia.util.usage.UsageLoggingManager;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.ProxySelector;
import java.net.URL;
import java.text.Collator;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.commons.collections.ListObserver;
import org.eclipse.core.net.proxy.IProxyData;
import org.eclipse.core.net.proxy.IProxyService;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.DialogSettings;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWindowListener;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchListener;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.about.ISystemSummarySection;
import org.eclipse.ui.internal.WorkbenchMessages;
import org.eclipse.ui.internal.WorkbenchPlugin;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;
import org.osgi.util.tracker.ServiceTracker;

/**
 * The activator class controls the plug-in life cycle
 */
public class WpiCore
        extends AbstractUIPlugin
{
    /**
	 * The name prefix to append to any string for displaying a help context.
	 */
    public static final String HELP_CONTEXT_PREFIX = "com.dalvinia.analyzer.help.";
    /**
	 * The help context plugin ID.
	 */
    public static final String WPI_HELP_PLUGIN_ID = HELP_CONTEXT_PREFIX.substring(0, HELP_CONTEXT_PREFIX.length() - 1);
    /**
     * Shared instance assigned in the constructor and returned by getDefault(); null until the
     * framework instantiates the activator.
     */
    private static WpiCore plugin;
    /**
     * Created in start() on the workbench display, so getClipboard() returns null before start()
     * has run.
     */
    private Clipboard _clipboard;
    /**
     * A single daemon thread at minimum priority runs deferred checks one at a time. stop() shuts
     * it down with shutdownNow(), which drops anything still queued.
     */
    private final ScheduledExecutorService _deferred_background_task_scheduler;

    /**
     * Plug-in identifier used as the plug-in field of each Status built for error dialogs in this
     * class.
     */
    public static final String ID = "com.dalvinia.wpicore";

    /**
     * Delegates to CurrentLicenseVersion, so the value is the license version rather than the
     * bundle version returned by getPluginVersion().
     */
    public static int getVersion()
    {
        return CurrentLicenseVersion.get();
    }

    /**
	 * The constructor
	 */
    public WpiCore()
    {
        // Publishes the instance before anything else, so code reached from start() can call
        // getDefault().
        plugin = this;

        // The factory makes each scheduler thread a daemon, so pending deferred tasks do not keep
        // the JVM alive, and minimum priority keeps them behind UI work.
        SimpleThreadFactory factory = new SimpleThreadFactory();
        factory.setDaemon(Boolean.TRUE);
        factory.setPriority(Thread.MIN_PRIORITY);
        factory.setThreadGroup(CoreThreadUtils.getWpiCoreThreadGroup());
        factory.setThreadNamePrefix("WpiCore Deferred tasks ");

        // A single-thread scheduled executor runs tasks one at a time in order of their due time,
        // so two checks due at the same moment never overlap.
        _deferred_background_task_scheduler = Executors.newSingleThreadScheduledExecutor(factory);
    }

    /**
     * Warns that recorder proxy settings could not be restored and offers a support request. The
     * dialog is posted with asyncExec so the method can be called from any thread; it opens on a
     * later display cycle against whichever shell is active then.
     */
    public void notifyRecorderProxySettingsReverted()
    {
        getWorkbench().getDisplay().asyncExec(new Runnable()
        {
            public void run()
            {
                Shell s = getWorkbench().getDisplay().getActiveShell();
                MessageDialog dlg =
                        new MessageDialog(s, TextFactory.getText("WpiCore.recorder_proxy_error_title"), null,
                                TextFactory.getText("WpiCore.recorder_proxy_error"), MessageDialog.WARNING,
                                new String[]{IDialogConstants.OK_LABEL,
                                        TextFactory.getText("WpiCore.create_support_request")}, 0);
                // Button index 1 is the support-request button; OK (index 0) or closing the dialog
                // does nothing further.
                if (dlg.open() == 1)
                {
                    SupportWizard.launchWizard(s);
                }
            }
        });
    }

    /**
     * The order here matters. super.start() comes first so the preference store and workbench are
     * usable. Display-bound caches are set before any dialog code runs. The license and
     * application-mode check and the post-activation events are queued last, so they run only once
     * the display loop processes events.
     */
    public void start(BundleContext context)
            throws Exception
    {
        // DEBUG: Write to file to verify start() is called
        java.io.PrintWriter debugOut = null;
        try {
            // Appends one timestamped line to a fixed file. The finally block closes the stream
            // whether or not writing succeeded, and a failure only prints to stdout, so start()
            // continues.
            debugOut = new java.io.PrintWriter(new java.io.FileWriter("/tmp/wpicore-debug.log", true));
            debugOut.println("[WpiCore] start() method called at " + System.currentTimeMillis());
            debugOut.flush();
        } catch (Exception e) {
            System.out.println("[WpiCore] Failed to write to debug log: " + e.getMessage());
        } finally {
            if (debugOut != null) {
                debugOut.close();
            }
        }
        System.out.println("[WpiCore] start() method called at " + System.currentTimeMillis());

        // Must precede the getPreferenceStore() and getWorkbench() calls below, which rely on the
        // plug-in having been started.
        super.start(context);

        IPreferenceStore prefs = getPreferenceStore();
        PropertiesStoreToIPreferenceStoreAdapter prefs_adapter = new PropertiesStoreToIPreferenceStoreAdapter(prefs);
        // The preference store is wrapped in an adapter before it is handed to the proxy manager,
        // which upgrades its stored configurations through it.
        ProxyConfigurationManager.getInstance().upgradeConfigurations(prefs_adapter);

        // On macOS the system proxy handling runs early; configureOSX() only queues its work for
        // the active window, so start() does not wait for its password prompt.
        if (SystemFactory.getInstance().getSystem().isOSX())
        {
            configureOSX();
        }

        System.out.println("[WpiCore] About to initialize ColorCache with getWorkbench().getDisplay()");
        // These three display-bound services are set up before any code below posts UI work or
        // asks for colours or the clipboard.
        ColorCache.initialize(getWorkbench().getDisplay());
        System.out.println("[WpiCore] About to initialize AsyncUpdater with getWorkbench().getDisplay()");
        AsyncUpdater.getInstance().setDisplay(getWorkbench().getDisplay());
        System.out.println("[WpiCore] About to create Clipboard with getWorkbench().getDisplay()");
        _clipboard = new Clipboard(getWorkbench().getDisplay());

        // Restore recording configuration
        try
        {
            // A false return means the recorder settings were not restored; that shows a warning
            // rather than aborting start. An exception instead leads to the port warning below.
            boolean settings_restored = Recorder.initialize();
            if (settings_restored == false)
            {
                // restoring the proxy settings might have failed...
                notifyRecorderProxySettingsReverted();
            }
        }
        catch (Exception ex)
        {
            // Alert the user
            WorkbenchUtils.runInActiveWindow(new WorkbenchWindowTask()
            {
                // Runs once an active window is available. The port warning receives the
                // configured HTTP and secure ports and is opened non-blocking, so the queued task
                // does not wait on the user.
                public void run(IWorkbenchWindow window)
                {
                    SystemProperties props = SystemProperties.getInstance();
                    PortWarningDialog dialog =
                            new PortWarningDialog(window.getShell(), props.getPort(), props.getSecurePort());
                    dialog.setBlockOnOpen(false);
                    dialog.open();
                }
            });
        }

        // listen for recording failures so the UI can alert the user
        (new RecordingFailureListener()).awaitFailures();

        // One workbench reference is shared by the managers and prohibiters initialised below.
        IWorkbench workbench = getWorkbench();

        // store reference to workbench for later access to shell to allow
        // components without other context to throw up UI
        SSLDialog.getInstance().setWorkbench(workbench);
        // the EditorManager tracks the workbench editor state
        EditorManager.getInstance().setWorkbench(workbench);
        // the repository listener depends on having the workbench
        EditorManager.initRepositoryListener(workbench);
        // the ViewManager tracks the state of the views
        ViewManager.getInstance().setWorkbench(workbench);
        // show errors logged by the load test controller to the user
        ControllerLogging.setLogger(new ControllerLogging.ControllerLoggable()
        {
            // A single dialog instance is created per logger and each controller error is added to
            // it, rather than a new dialog being opened per error.
            final MultiDetailedErrorDialog dialog = new MultiDetailedErrorDialog();

            public void log(final DetailedError error)
            {
                // The dialog is only touched on the display thread, whatever thread the controller
                // logs from.
                AsyncUpdater.displayExec(new Runnable()
                {
                    public void run()
                    {
                        dialog.addError(error);
                    }
                });
            }
        });

        // create these singletons early
        AppStateMonitor.getInstance();
        WPImageCache.getInstance();

        ActiveReplayTestcaseModificationProhibiter.init(workbench);
        ActiveLoadTestModificationProhibiter.init(workbench);

        // Attaches the save manager and the list observer, so repositories added after this point
        // go through the checks in elementsAdded.
        initializeRepositoryManager();
        restoreSavedBrowserSettings();
        initializeUsageLogging();

        // Ensures that a certificates folder under the preferences location exists, with a client
        // subfolder. The client folder is only created when certificates itself had to be created,
        // so an existing certificates folder without one is left as is. Creation failures are
        // logged, not thrown.
        File certFile = new File(new File(SystemProperties.getPreferencesFileLocation()), "certificates");
        if (!certFile.exists())
        {
            if (certFile.mkdir())
            {
                File clientFile = new File(certFile, "client");

                if (!clientFile.exists())
                {
                    if (clientFile.mkdir() == false)
                    {
                        Debug.log.out("WpiCore.start() - Unable to create folder in workspace!");
                    }
                }
            }
            else
            {
                Debug.log.out("WpiCore.start() - Unable to create folder in workspace!");
            }
        }
        // handle busy states, cloud engines and repository saving at shutdown
        attachWorkbenchShutdownListener();
        // bind the application's handlers for disabled and expired licenses
        PrivilegeManager.getInstance().setLicenseDisabledListener(new LicenseDisabledNotifier());
        PrivilegeManager.getInstance().setLicenseExpiredListener(LicenseExpiredNotifier.createListener());

        // don't prevent application start if the demo conflict monitor fails,
        // just log it
        try
        {
            DemoConflictMonitor.getInstance().addDemoConflictListener(new DemoConflictUiHandler());
        }
        catch (Exception ex)
        {
            Debug.log.out("Network error preventing demo conflict manager from running.");
        }

        EngineAutoEnableFailureAlertHandler.initialize();
        LoadTestUIEventNotificationListeners.initializeDefaultListeners();

        // Queues the deferred support, license and monitoring checks; the earliest of them is due
        // eight seconds from now.
        scheduleBackgroundEvents();

        AgentLogMerger.initialize();

        // The Eclipse proxy service bridge and the JVM ProxySelector bridge are installed after
        // the proxy configurations were upgraded at the top of start().
        syncEclipseProxySettings(context);
        syncJavaProxySettings();

        DisplayDeadlockDetector.initialize(context);

        // warn users about any known issues with specific features of the application
        warnOnDisabledFeatures();

        // The reduced-functionality check runs only on Windows.
        if (SystemFactory.getInstance().getSystem().isWindows())
        {
            checkAdminAccess();
        }

        System.out.println("[WpiCore] About to schedule asyncExec for license check and application mode");
        try {
            // Every step null-checks the workbench and display and catches any Throwable. A
            // failure to schedule the license check is printed but does not abort start().
            IWorkbench wb = getWorkbench();
            System.out.println("[WpiCore] Got workbench: " + (wb != null ? "not null" : "NULL!"));
            if (wb != null) {
                Display display = wb.getDisplay();
                System.out.println("[WpiCore] Got display: " + (display != null ? "not null" : "NULL!"));
                if (display != null && !display.isDisposed()) {
                    System.out.println("[WpiCore] Display is valid, scheduling asyncExec");
                    // Wrap the Runnable in a try-catch to prevent exceptions from propagating
                    display.asyncExec(new Runnable() {
                        public void run() {
                            System.out.println("[WpiCore] Inside asyncExec Runnable, about to check license version");
                            try {
                                // Runs on the display thread. The license version check comes
                                // first, then the application-mode listener and the license-mode
                                // dialogs. Any Throwable is printed and swallowed, so it does not
                                // escape into the display's event loop.
                                LicenseVersionUpgradeHandler.checkAndHandleVersionMismatch();
                                System.out.println("[WpiCore] License check completed, checking application mode");
                                checkApplicationMode();
                                System.out.println("[WpiCore] Application mode check completed");
                            } catch (Throwable t) {
                                System.out.println("[WpiCore] ERROR in asyncExec: " + t.getMessage());
                                t.printStackTrace();
                            }
                        }
                    });
                    System.out.println("[WpiCore] asyncExec scheduled successfully");
                } else {
                    System.out.println("[WpiCore] WARNING: Display is null or disposed, cannot schedule asyncExec");
                }
            } else {
                System.out.println("[WpiCore] WARNING: Workbench is null, cannot schedule asyncExec");
            }
        } catch (Throwable t) {
            System.out.println("[WpiCore] ERROR getting workbench/display for asyncExec: " + t.getMessage());
            t.printStackTrace();
        }

        WebServiceHub.start(true, true, false);
        
        // schedule events to trigger within the platform once its been
        // activated by the workbench.
        schedulePostActivationEvents();

        System.out.println("[WpiCore] start() method completed successfully at " + System.currentTimeMillis());
    }

    /**
     * Expose a means of performing deferred actions that are background in
     * nature and performed asynchronously to the user.
     *
     * @return a scheduler to track and manage delayed non-user events
     */
    public ScheduledExecutorService getBackgroundEventService()
    {
        // Wraps the scheduler so callers can schedule and cancel tasks but cannot cast it back to
        // the concrete executor to change its configuration. Their tasks share the single thread
        // with the ones scheduled in this class.
        return Executors.unconfigurableScheduledExecutorService(_deferred_background_task_scheduler);
    }

    /**
     * Runs on the display thread through checkApplicationMode(). The demo-mode acceptance dialog
     * is shown when there are no portal credentials or when the best licensed mode is LOADTESTER.
     * Otherwise the first obsolete privilege set found schedules one automated upgrade check. In
     * either case the demo advisor starts and listeners are told of the current mode.
     */
    private static void checkApplicationLicenseMode()
    {
        Shell shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
        FixedIdentity portalid = SystemProperties.getInstance().getPortalCredentials();

        // without portal credentials or a better licensed mode, ask the user to accept demo mode;
        // otherwise check for obsolete licenses
        if ((portalid == null) || (ApplicationMode.getInstance().getBestLicensedMode() == ApplicationMode.Mode.LOADTESTER))
        {
            AccountActionDialog.openDemoModeAcceptanceDialog(shell);
        }
        else
        {
            for (PrivilegeSet each : PrivilegeManager.getInstance().getPrivilegeSets())
            {
                if (each.isObsolete())
                {
                    LicenseUpgradeChecker.scheduleAutomatedUpdateCheck(portalid);
                    // Only one upgrade check is scheduled, however many privilege sets are
                    // obsolete.
                    break;
                }
            }
        }

        (new DemoAdvisorDialog(PlatformUI.getWorkbench().getModalDialogShellProvider())).start();
        // Fires the mode listeners, including the one that checkApplicationMode() registered just
        // before, so the window title and views refresh for the starting mode.
        ApplicationMode.getInstance().notifyNewMode();
    }

    /**
     * The listener is added before checkApplicationLicenseMode(), so the notifyNewMode() call at
     * its end already reaches it.
     */
    private static void checkApplicationMode()
    {
        // register a listener to ensure the display is updated when the application's
        // license mode is changed
        ApplicationMode.getInstance().addListener(new ApplicationModeListener()
        {
            public void modeChanged(ApplicationMode.Mode mode)
            {
                // Mode changes may arrive on any thread, so the title update and refresh go
                // through the AsyncUpdater that start() bound to the workbench display.
                AsyncUpdater.getInstance().schedule(new AsyncUpdateTarget()
                {
                    public void execute()
                    {
                        WorkbenchTitleManager.getInstance().updateWindowTitle();
                        RefreshManager.getInstance().refreshSoon();
                    }
                });
            }
        });

        checkApplicationLicenseMode();
    }

    /**
     * The synchronizer is registered as a change listener before init() pushes the current
     * settings, so a change made between the two calls is still delivered.
     */
    private static void syncEclipseProxySettings(BundleContext context)
    {
        ProxySettingSynchronizer listener = new ProxySettingSynchronizer(context);

        // Sync the configuration manager's settings with that of the system proxy service
        ProxyConfigurationManager proxy_manager = ProxyConfigurationManager.getInstance();
        proxy_manager.addProxyConfigurationChangeListener(listener);
        listener.init(proxy_manager);
    }

    /**
     * Replaces the JVM-wide default ProxySelector with an adapter built around the previous
     * default. If construction or installation throws, the old selector stays in place and the
     * failure is only logged.
     */
    private static void syncJavaProxySettings()
    {
        try
        {
            ProxySelector oldselector = ProxySelector.getDefault();
            ProxyAddressFactoryToSunProxySelectorAdapter adapter =
                    new ProxyAddressFactoryToSunProxySelectorAdapter(oldselector);
            ProxySelector.setDefault(adapter);
        }
        catch (Exception ex)
        {
            Debug.log.out("WpiCore.syncJavaProxySettings() - unable to establish API bridge", ex);
        }
    }

    /**
     * Binds the repository save manager and observes the repository list so that each newly added
     * repository is checked. Read-only repositories get a warning. Repositories saved in an older
     * format get an upgrade prompt. Other plain repositories get an ignore-list lookup on the
     * display thread.
     */
    private void initializeRepositoryManager()
    {
        RepositoryManager repoman = RepositoryManager.getInstance();

        // integrate the save manager with repositories and saves
        repoman.initializeSaveManager(new CoreRepoSaveManager());

        // check the state of any repositories as they are added
        repoman.getRepositoryList().addObserver(new ListObserver()
        {
            // Only additions are acted on; the other ListObserver callbacks are left empty.
            public void error(List list, String s, int type)
            {
            }

            public void elementsRetained(List list, Collection c)
            {
            }

            public void elementsRemoved(List list, Collection c)
            {
            }

            public void elementsRemoved(List list)
            {
            }

            public void elementRemoved(List list, Object element, int index)
            {
            }

            public void elementReplaced(List list, int index)
            {
            }

            public void elementsAdded(List list, int start_index, int num_added)
            {
                // Only the newly added range is walked; for example, start_index 3 and num_added 2
                // gives the elements at indexes 3 and 4. subList is a view, so the backing list
                // must not change structurally while the loop runs.
                List<WptRepository> copy = list.subList(start_index, start_index + num_added);

                for (Object obj : copy)
                {
                    if (obj instanceof WptRepository == false)
                    {
                        continue;
                    }

                    final WptRepository repo = (WptRepository) obj;

                    // An entry in _ignoredevents suppresses one addition event for that
                    // repository. remove() deletes a single occurrence, so a repository added to
                    // the collection twice is skipped twice.
                    if (_ignoredevents.remove(repo) == true)
                    {
                        continue;
                    }

                    if (repo instanceof ExtendedWptRepository)
                    {
                        // Extended repositories get the failure handler before the read-only and
                        // format checks, so they receive it even when a later check ends
                        // processing for them.
                        repo.addRepositoryListener(ExtendedRepositoryFailureHandler.getInstance());
                    }

                    // A read-only repository is excluded from saving at shutdown and only gets a
                    // warning; the format check below is skipped for it.
                    if (repo.isWriteEnabled() == false)
                    {
                        repo.setSaveOnShutdownClose(false);

                        // Dialogs are posted with asyncExec so list events arriving off the
                        // display thread can still show UI. The repo reference is final so the
                        // runnable can use it.
                        getWorkbench().getDisplay().asyncExec(new Runnable()
                        {
                            public void run()
                            {
                                RepositoryWarningDialog dlg =
                                        new RepositoryWarningDialog(ActiveWindowShellProvider.INSTANCE.getShell(), repo);

                                dlg.open();
                            }
                        });

                        continue;
                    }

                    // A repository last saved in an older format than the next save would use
                    // triggers a three-way prompt. For example, last saved 3 and next 4 prompts,
                    // while equal versions do not.
                    if (repo.getLastSavedFormatVersion() < repo.getNextSaveFormatVersion())
                    {
                        getWorkbench().getDisplay().asyncExec(new Runnable()
                        {
                            public void run()
                            {
                                // The close button, index 2, is the default button, so pressing
                                // Enter closes the repository without saving.
                                MessageDialog dialog = new MessageDialog(ActiveWindowShellProvider.INSTANCE.getShell(),
                                        TextFactory.getText("WpiCore.repo_upgrade_warning.title"), null,
                                        TextFactory.getText("WpiCore.repo_upgrade_warning", new Object[]{repo.getFilePath()}),
                                        MessageDialog.WARNING, new String[]{
                                        TextFactory.getText("WpiCore.repo_upgrade_warning.accept"),
                                        TextFactory.getText("WpiCore.repo_upgrade_warning.readonly"),
                                        TextFactory.getText("WpiCore.repo_upgrade_warning.close")}, 2);

                                int rc = dialog.open();

                                // Button 0 keeps normal saving, so the next save writes the new
                                // format. Button 1 keeps the repository in memory as read-only
                                // with shutdown saving off. Any other result closes it without
                                // saving and records it as just closed for the recently-used list.
                                switch (rc)
                                {
                                    case 0:
                                        // yes, continue to load into memory and save in the new format
                                        break;
                                    case 1:
                                        // no, upgrade but just load into memory
                                        // update things to prevent a save
                                        repo.setReadOnly(true);
                                        repo.setSaveOnShutdownClose(false);

                                        // and notify the remainder of the application
                                        _ignoredevents.add(repo);
                                        // The repository is put into _ignoredevents before the
                                        // notification. If the state change makes the list report
                                        // it as added again, elementsAdded then skips it instead
                                        // of prompting a second time.
                                        RepositoryManager.getInstance().notifyRepositoryStateChanged(repo);
                                        break;
                                    default:
                                        // cancel closes
                                        RepositoryManager.getInstance().closeWithoutSave(repo);
                                        RecentlyUsedSupport.justClosed(repo.getFilePath());
                                        return;
                                }
                            }
                        });

                        continue;
                    }

                    // extended repositories are not checked against the ignore list
                    if (repo instanceof ExtendedWptRepository)
                    {
                        continue;
                    }

                    getWorkbench().getDisplay().asyncExec(new Runnable()
                    {
                        public void run()
                        {
                            try
                            {
                                // getCanonicalPath can throw IOException, which is logged inside
                                // the runnable rather than propagated to the display loop.
                                String repo_path = repo.getSource().getCanonicalPath();

                                // check if the repository is already on the list of files to ignore
                                if (SystemProperties.getInstance().isRepositoryOnFormatUpgradeIgnoreList(repo_path) == true)
                                {
                                    return;
                                }
                            }
                            catch (IOException e)
                            {
                                Debug.log.out("WpiCore.run() - How can the file path we got from the repository be invalid?", e);
                            }
                        }
                    });
                }
            }

            // Holds repositories whose next addition event should be skipped. It is synchronized
            // because display-thread runnables add to it while elementsAdded, which may run on
            // another thread, removes from it.
            final Collection<Repository> _ignoredevents = Collections.synchronizedCollection(new LinkedList<Repository>());
        });
    }

    /**
     * Keeps the Eclipse proxy service in line with the application's proxy manager. Each call
     * looks the service up again through the tracker, and when no proxy service is registered the
     * call does nothing.
     */
    static class ProxySettingSynchronizer
            implements ProxyConfigurationChangeListener
    {
        private final ServiceTracker _tracker;

        public ProxySettingSynchronizer(BundleContext context)
        {
            // Tracks IProxyService by class name with no customizer; open() must run before
            // getService() can return a service.
            _tracker = new ServiceTracker(context, IProxyService.class.getName(), null);
            _tracker.open();
        }

        public void init(ProxyConfigurationManager manager)
        {
            // getService() returns null until a proxy service is registered, in which case the
            // initial sync is skipped; later changes are still attempted through
            // proxyConfigurationChanged.
            IProxyService service = (IProxyService) _tracker.getService();
            if (service == null)
            {
                return;
            }

            // disable the system proxies so this class is in control
            service.setSystemProxiesEnabled(false);

            // Pushes the manager's current network proxy settings; applySettings ignores null
            // settings.
            applySettings(service, manager.getNetworkProxySettings());
        }

        /**
         * Null hosts are normalised before being written, so the proxy data never receives a null
         * host; the port is copied as given.
         */
        private void updateProxyData(IProxyData data, String host, int port)
        {
            if (host == null)
            {
                host = "";
            }

            data.setHost(host);
            data.setPort(port);
        }

        /**
         * Called by the proxy manager on each configuration change. The service is re-fetched
         * every time, so one registered after init() is still updated.
         */
        public void proxyConfigurationChanged(BrowserProxySettings settings)
        {
            IProxyService service = (IProxyService) _tracker.getService();
            if (service == null)
            {
                return;
            }

            applySettings(service, settings);
        }

        /**
         * Writes the HTTP and HTTPS hosts and ports into the service's proxy data, then sets the
         * enabled flag from useProxy(). A CoreException from setProxyData is logged to the plug-in
         * log, and the enabled flag is still applied afterwards.
         */
        private void applySettings(IProxyService service, BrowserProxySettings settings)
        {
            if (settings == null)
            {
                // nothing to configure, yet
                return;
            }

            // set/update the system proxy settings
            IProxyData http_proxy = service.getProxyData(IProxyData.HTTP_PROXY_TYPE);
            updateProxyData(http_proxy, settings.getHttpProxyHost(), settings.getHttpProxyPort());

            IProxyData https_proxy = service.getProxyData(IProxyData.HTTPS_PROXY_TYPE);
            updateProxyData(https_proxy, settings.getHttpsProxyHost(), settings.getHttpsProxyPort());

            try
            {
                // Both entries are written in one call, so the service receives the HTTP and HTTPS
                // settings together.
                service.setProxyData(new IProxyData[]{http_proxy, https_proxy});
            }
            catch (CoreException ce)
            {
                WpiCore.getDefault().getLog().log(ce.getStatus());
            }

            // enable or disable the proxies based on the usage flag
            service.setProxiesEnabled(settings.useProxy());
        }
    }

    /**
     * Schedules one-off checks. Support expiration runs after one minute on the deferred
     * scheduler. The temporary license check also runs after one minute, but only when a license
     * is close to expiring. The new-release reminder goes through NewReleaseChecker after three
     * minutes. Server agent background activity runs after eight seconds when enabled.
     */
    private void scheduleBackgroundEvents()
    {
        _deferred_background_task_scheduler.schedule(new SupportExpirationChecker(), 1, TimeUnit.MINUTES);

        // 30 × 24 × 60 × 60 × 1000 = 2,592,000,000 ms, which exceeds Integer.MAX_VALUE
        // (2,147,483,647); the L suffixes keep the product in long arithmetic so it does not
        // overflow.
        final long thirty_days = 30L * 24L * 60L * 60L * 1000L;
        long next_month = System.currentTimeMillis() + thirty_days;

        PrivilegeSet next_expiring = PrivilegeManager.getInstance().getNextExpiringTemporaryLicense();
        // The temporary license check is queued only if the next expiring temporary license
        // expires within thirty days. For example, one expiring in ten days is checked and one
        // expiring in forty-five days is not. With no temporary license the check is skipped.
        if ((next_expiring != null) && (next_expiring.getExpiration().getTime() < next_month))
        {
            _deferred_background_task_scheduler.schedule(new TemporaryLicenseChecker(), 1, TimeUnit.MINUTES);
        }

        if (SystemProperties.getInstance().isNewVersionReminderEnabled() == true)
        {
            NewReleaseChecker.scheduleIn(3, TimeUnit.MINUTES);
        }

        if (SystemProperties.getInstance().isServerMonitoringAlwaysBackgroundActive() == true)
        {
            _deferred_background_task_scheduler.schedule(new ServerAgentBackgroundActivityEnabler(), 8, TimeUnit.SECONDS);
        }
    }

    /**
     * Shows one error dialog listing every feature that FeatureFaultLog reports as faulty; with no
     * faults nothing is shown. The set is read once here and captured by the task.
     */
    private void warnOnDisabledFeatures()
    {
        final Set<FeatureFaultLog.Feature> disabled = FeatureFaultLog.getDetectedFaults();

        if (disabled.isEmpty() == true)
        {
            return;
        }

        WorkbenchUtils.runInActiveWindow(new WorkbenchWindowTask()
        {
            public void run(final IWorkbenchWindow window)
            {
                StringBuilder disabledbuf = new StringBuilder();

                for (FeatureFaultLog.Feature badfeature : disabled)
                {
                    // Each feature becomes one bullet line, so two faulty features give two lines
                    // of bullet, space, description and newline, which are substituted into the
                    // localized message.
                    disabledbuf.append("\u2022 ").append(badfeature.getDescription()).append('\n');
                }

                MessageDialogUpdate.openError(window.getShell(), TextFactory.getText("FeatureFault.title"),
                        TextFactory.getText("FeatureFault.message", new Object[]{disabledbuf.toString()}));
            }
        });
    }

    /**
     * timerExec only fires from the display's event loop, so the credential prompt, license
     * validator and multiple-license warning are set up on the display thread after start() has
     * returned.
     */
    private void schedulePostActivationEvents()
    {
        // delay these until the workbench display is running
        getWorkbench().getDisplay().timerExec(1, new Runnable()
        {
            public void run()
            {
                // enable an interactive prompt for repository and
                // portal authentication
                UiPromptAccess.INSTANCE.setInterativeCredentialPrompt(AuthenticationRequiredDialog.LISTENER);

                // set the method by which licenses will be validated by the
                // application and any resultant dialog prompts as needed.
                PrivilegeManager.getInstance().setLicenseValidator(new PortalLicenseValidator());

                // warn the user about multiple licenses being present
                MultipleLicensesWarning.warnIfNecessary();
            }
        });
    }

    /**
     * Usage logging is disabled.
     */
    private void initializeUsageLogging()
    {
        UsageLoggingManager.setLoggingEnabled(false);
    }

    /**
     * The upload task runs on the shared background executor, which stop() allows three seconds to
     * finish before forcing it down.
     */
    private static void scheduleBackgroundLogUpload()
    {
        CoreThreadUtils.getBackgroundTaskExecutorService().submit(UsageLoggingManager.createUploadTask());
    }

    /**
     * Registers the busy-state and cloud engine listeners for preShutdown, plus a window listener
     * that prepares for shutdown when the last window closes.
     */
    private void attachWorkbenchShutdownListener()
    {
        IWorkbench workbench = getWorkbench();
        workbench.addWorkbenchListener(createBusyStateListener());
        workbench.addWorkbenchListener(createCloudEngineTerminationCheck());

        workbench.addWindowListener(new IWindowListener()
        {
            public void windowOpened(IWorkbenchWindow window)
            {
            }

            public void windowActivated(IWorkbenchWindow window)
            {
            }

            public void windowDeactivated(IWorkbenchWindow window)
            {
            }

            public void windowClosed(IWorkbenchWindow window)
            {
                // A closed window is no longer counted, so a window count of 0 when a window closes
                // means that the last window has gone, and that is when shutdown preparation runs.
                if (window.getWorkbench().getWorkbenchWindowCount() == 0)
                {
                    prepareForWorkbenchShutdown();
                }
            }
        });
    }

    /**
     * The dialog appears only for non-forced shutdowns and only when the cloud engine manager
     * reports at least one unterminated configuration. Its result is not used.
     */
    private static IWorkbenchListener createCloudEngineTerminationCheck()
    {
        return new IWorkbenchListener()
        {
            public boolean preShutdown(final IWorkbench workbench, boolean forced)
            {
                // shutdown is never vetoed here; the user is only notified about
                // cloud engines that are still running
                if (forced == false)
                {
                    CloudEngineStateManager cloudmanager = EngineConfigurationManager.INSTANCE.getCloudEngineManager();
                    int cloud_engines = cloudmanager.getUnterminatedCloudConfigurationCount();

                    if (cloud_engines > 0)
                    {
                        TerminateCloudEnginesDialog dlg =
                                new TerminateCloudEnginesDialog(workbench.getActiveWorkbenchWindow().getShell(),
                                        "c.w.p.w.e.l.TerminateCloudEnginesDialog.AT_SHUTDOWN");

                        dlg.open();
                    }
                }

                return true;
            }

            public void postShutdown(IWorkbench workbench)
            {
            }
        };
    }

    /**
     * Vetoes shutdown when the user declines to stop the current activity. With no app state,
     * shutdown proceeds. A recorder, replayer or load test controller leads to a prompt unless the
     * shutdown is forced, and on consent the activity is stopped before true is returned. Any
     * other process type lets shutdown proceed untouched.
     */
    private static IWorkbenchListener createBusyStateListener()
    {
        return new IWorkbenchListener()
        {
            public boolean preShutdown(IWorkbench workbench, boolean forced)
            {
                AppState state = AppStateMonitor.getInstance().getState();
                if (state == null)
                {
                    return true;
                }

                Object proc = state.getProcess();
                if (proc instanceof Recorder)
                {
                    if (promptContinueShutdown(workbench, forced, TextFactory.getText("WpiCore.shutdown_recording")) == false)
                    {
                        return false;
                    }

                    Recorder recorder = (Recorder) proc;
                    // Recording is stopped before the browser is closed; a recorder without a
                    // browser only has recording stopped.
                    recorder.setRecording(false);

                    Browser browser = recorder.getBrowser();
                    if (browser != null)
                    {
                        browser.close(true);
                    }
                }
                else if (proc instanceof Replayer)
                {
                    if (promptContinueShutdown(workbench, forced, TextFactory.getText("WpiCore.shutdown_replay")) == false)
                    {
                        return false;
                    }

                    Replayer replayer = (Replayer) proc;
                    replayer.requestStop();
                }
                else if (proc instanceof LoadtestController)
                {
                    if (promptContinueShutdown(workbench, forced, TextFactory.getText("WpiCore.shutdown_loadtest")) == false)
                    {
                        return false;
                    }

                    LoadtestController testcontroller = (LoadtestController) proc;
                    testcontroller.halt();
                }

                return true;
            }

            // Returns true for forced shutdowns without asking. Otherwise Cancel is the default
            // button, so Enter or dismissing the dialog returns false; only the first button
            // continues the shutdown.
            private boolean promptContinueShutdown(IWorkbench workbench,
                                                   boolean forced, String message)
            {
                // a forced shutdown is not prompted
                if (forced == true)
                {
                    return true;
                }

                MessageDialog dialog =
                        new MessageDialog(workbench.getActiveWorkbenchWindow().getShell(),
                                TextFactory.getText("WpiCore.shutdown_activity.title"), null, message, MessageDialog.WARNING,
                                new String[]{TextFactory.getText("WpiCore.shutdown.button"), IDialogConstants.CANCEL_LABEL}, 1);
                return (dialog.open() == 0);
            }

            public void postShutdown(IWorkbench workbench)
            {
            }
        };
    }

    /**
     * Called from windowClosed when the last window has closed. Usage logging is shut down before
     * its upload task is submitted, and repositories are closed only when the save-on-shutdown
     * preference is on.
     */
    void prepareForWorkbenchShutdown()
    {
        UsageLoggingManager.shutdown();
        scheduleBackgroundLogUpload();

        if (SystemProperties.getInstance().willSaveRepositoryOnApplicationShutdown() == true)
        {
            RepositoryManager.getInstance().close();
        }
    }

    /**
     * Reads the Bundle-Version header from this bundle's manifest headers.
     */
    public String getPluginVersion()
    {
        // get plugin version
        String plugin_version = getBundle().getHeaders().get("Bundle-Version").toString();

        return plugin_version;
    }

    /**
     * Offers to restore browser proxy settings that stop() backed up. If nothing was saved it
     * returns at once. If the saved browser is known, the user is asked in the active window, and
     * either answer clears the backup, so the question comes up once. An unknown browser clears
     * the backup immediately.
     */
    private void restoreSavedBrowserSettings()
    {
        try
        {
            final SavedBrowserConfig savedBrowser = new SavedBrowserConfig();

            if (!savedBrowser.open())
            {
                return;
            }

            final Browser browser = BrowserConfigurationManager.getInstance().getBrowser(savedBrowser.getBrowserName());

            if (browser != null)
            {
                WorkbenchUtils.runInActiveWindow(new WorkbenchWindowTask()
                {
                    public void run(IWorkbenchWindow window)
                    {
                        // This inner catch reports restore failures from inside the queued task;
                        // the outer catch only covers opening the backup and looking up the
                        // browser before the task is queued.
                        try
                        {
                            // Ask to restore
                            if (MessageDialog.openQuestion(window.getShell(),
                                    TextFactory.getText("WpiCore.backup_restore_title"),
                                    TextFactory.getText("WpiCore.backup_restore_message")))
                            {
                                // On yes, the saved settings become the browser's proxy settings
                                // and its current settings are cleared.
                                browser.setProxySettings(savedBrowser.getSettings());
                                browser.setCurrentProxySettings(null);
                            }

                            // Reset saved settings
                            savedBrowser.saveEmpty();
                        }
                        catch (Exception ex)
                        {
                            Debug.log.out("WpiCore.restoreSavedBrowserSettings() - unable to restore", ex);

                            ErrorDialog.openError(window.getShell(), null, null, new Status(IStatus.ERROR, WpiCore.ID,
                                    0, TextFactory.getText("WpiCore.backup_restore_failed_message"), ex));
                        }
                    }
                });
            }
            else
            {
                savedBrowser.saveEmpty();
            }
        }
        catch (Exception ex)
        {
            // Failures from opening the backup or looking up the browser are logged, and an error
            // dialog is queued for the active window.
            Debug.log.out("WpiCore.restoreSavedBrowserSettings()", ex);

            WorkbenchUtils.runInActiveWindow(new WorkbenchWindowTask()
            {
                public void run(IWorkbenchWindow window)
                {
                    ErrorDialog.openError(window.getShell(), null, null, new Status(IStatus.ERROR, WpiCore.ID, 0,
                            TextFactory.getText("WpiCore.browser_config_check_failed"), ex));
                }
            });
        }
    }

    /**
     * Checks whether the application runs with reduced functionality and if so
     * shows a dialog informing the user.
     */
    private void checkAdminAccess()
    {
        if (hasReducedFunctionality() == false)
        {
            return;
        }

        WorkbenchUtils.runInActiveWindow(new WorkbenchWindowTask()
        {
            public void run(IWorkbenchWindow window)
            {
                MessageDialog dialog =
                        new MessageDialog(window.getShell(), TextFactory.getText("WpiCore.reducedFunctionality.title"),
                                null, TextFactory.getText("WpiCore.reducedFunctionality.message"), MessageDialog.INFORMATION,
                                new String[]{IDialogConstants.OK_LABEL}, 0);
                // open() returns immediately, so the queued task does not wait for the user to
                // dismiss the notice.
                dialog.setBlockOnOpen(false);
                dialog.open();
            }
        });
    }

    /**
     * A simple test to see if the local performance monitor is able to read
     * the processor utilization counter.
     *
     * @return true if the application is disabled in some form
     */
    private boolean hasReducedFunctionality()
    {
        // Reduced functionality means the processor utilisation counter cannot be read. A missing
        // monitor and a PerformanceMonitorException both count as reduced; only a successful read
        // returns false.
        ISystemPerformanceMonitor monitor = SystemFactory.getInstance().getSystem().getLocalPerformanceMonitor();
        if (monitor != null)
        {
            try
            {
                monitor.getCounter(PredefinedCounterDescriptor.PROCESSOR_UTILIZATION);
                return false;
            }
            catch (PerformanceMonitorException e)
            {
                return true;
            }
        }

        return true;
    }

    /**
     * Resolves a bundle entry to a local file path; any exception during resolution returns null
     * instead of propagating.
     */
    public String getPath(String filename)
    {
        URL resource = getBundle().getEntry(filename);

        try
        {
            return Platform.resolve(resource).getPath();
        }
        catch (Exception e)
        {
            return null;
        }
    }

    /**
     * This method is called when the plug-in is stopped
     */
    public void stop(BundleContext context)
            throws Exception
    {
        // On macOS the system proxy is reset from the backup written by configureOSX(), or unset
        // when no backup exists. The backup is then deleted so the next start does not find it.
        if (SystemFactory.getInstance().getSystem().isOSX())
        {
            BrowserProxySettings settings = OSXProxySettings.readProxySettingsFromDisk();
            if (settings != null)
            {
                OSXProxySettings.setOSXSystemHTTPProxy(settings);
            }
            else
            {
                OSXProxySettings.unsetOSXSystemProxy();
            }
            OSXProxySettings.deleteBackupProxySettings();
        }

        super.stop(context);

        // stop the background tasks, giving the shared executor a short time to complete
        _deferred_background_task_scheduler.shutdownNow();
        // shutdownNow() on the deferred scheduler drops queued checks and interrupts a running
        // one. The shared executor gets up to three seconds, so the log upload queued at shutdown
        // has a chance to finish.
        timedShutdown(CoreThreadUtils.getBackgroundTaskExecutorService(), 3, TimeUnit.SECONDS);

        BrowserLaunchSynchronizer.shutDown();

        // clear the authentication prompt since this won't be needed once the system is shutdown
        UiPromptAccess.INSTANCE.setInterativeCredentialPrompt(null);

        // check if the original config was changed
        if (TestManager.getInstance().getBrowser_config_ok() == false)
        {
            // save the original default browser settings
            SavedBrowserConfig savedBrowser = new SavedBrowserConfig();

            // The default browser's current proxy settings become the backup that
            // restoreSavedBrowserSettings() offers on the next start.
            Browser browser = BrowserConfigurationManager.getInstance().getDefaultBrowser();

            savedBrowser.setBrowser(browser.getName(), browser.getProxySettings());

            // Save settings
            savedBrowser.save();
        }

        // Save property file
        SystemProperties.getInstance().save();

        // ColorCache, initialised near the start of start(), is released as the final step.
        ColorCache.cleanup();
    }

    /**
     * Stops accepting tasks, waits up to the given time, then interrupts anything still running.
     * With 3 seconds, a task that finishes after 1 second ends the wait early, while one still
     * running at 3 seconds is interrupted. An interrupt while waiting is logged and also leads to
     * shutdownNow().
     */
    private static void timedShutdown(ExecutorService service, long time,
                                      TimeUnit unit)
    {
        service.shutdown();

        try
        {
            boolean terminated = service.awaitTermination(time, unit);
            if (terminated == true)
            {
                return;
            }
        }
        catch (InterruptedException ie)
        {
            Debug.log.out("WpiCore.timedShutdown() - interrupted while allowing background tasks to complete",
                    ie);
        }

        service.shutdownNow();
    }

    /**
     * Returns the shared instance
     *
     * @return the shared instance
     */
    public static WpiCore getDefault()
    {
        return plugin;
    }

    /**
     * Return handle to a Clipboard instance that may be shared by everyone
     * who needs to access/update it. Clipboard is created in start() with
     * proper Display.
     */
    public Clipboard getClipboard()
    {
        return _clipboard;
    }

    /**
     * Concatenates some system and plugin information so we can log it in the report
     * we send out to Support
     *
     * @return - A string with the content of the relevant logs regarding us and the
     *         environment we are running at
     */
    public String getDiagnosticsLogs()
    {
        // Debug.log is cast to FileAndConsoleLogger, so it must be that type at run time. The
        // logger contents come first, followed by the last workspace session, the system
        // summaries, the license summary and all system properties, each under a titled separator.
        StringBuilder buffer = new StringBuilder();

        // append 'generic' configuration details
        ((FileAndConsoleLogger) Debug.log).copyLogContents(buffer);

        // append workspace info
        buffer.append("\n\n\n--------------\n");
        buffer.append("Workspace log:");
        buffer.append("\n--------------\n\n\n");
        buffer.append(WpiCore.getDefault().getCurrentSessionLog());

        // append 'specific' configuration details
        buffer.append("\n\n\n--------------\n");
        buffer.append("Configuration:");
        buffer.append("\n--------------\n\n\n");
        buffer.append(WpiCore.getDefault().getConfigDetails());

        // append license information
        buffer.append("\n\n\n--------------\n");
        buffer.append("License info:");
        buffer.append("\n--------------\n\n\n");
        buffer.append(PrivilegeManager.getInstance().getSummary());

        // append system properties...just in case
        buffer.append("\n\n\n--------------\n");
        buffer.append("System props:");
        buffer.append("\n--------------\n\n\n");
        buffer.append(SystemProperties.getInstance().getPropertiesAsString());

        return (buffer.toString());
    }

    /**
     * Returns an string with the content of the current log (related to our workspace)
     *
     * @return String object (contains the workspace log file)
     */
    public String getCurrentSessionLog()
    {
        // Reads the workspace's .metadata/.log file. A missing or empty file yields a fixed
        // message saying no log was loaded, and an IOException yields an error text that includes
        // the exception.
        String workspace = SystemProperties.getWorkspaceLocation();
        String workspace_log = null;

        File f = new File(workspace + WORKSPACE_LOG_DIR, WORKSPACE_LOGFILE);

        if (f.exists())
        {
            if (f.length() > 0)
            {
                try
                {
                    // The file is read whole into memory and decoded with the platform default
                    // charset.
                    workspace_log = new String(FileUtilities.loadFile(f));
                }
                catch (IOException ex)
                {
                    return "Error retrieving workspace log file" + ex;
                }
            }
        }

        if (workspace_log == null)
        {
            return "No workspace log to load";
        }

        // workspace logs may contain more than one session; only the last one is returned

        String[] tmplogs = workspace_log.split("!SESSION");

        // split treats !SESSION as a regular expression without special characters and returns the
        // text after the last marker; a log without the marker is returned whole. For example,
        // "A!SESSION B!SESSION C" yields " C".
        return tmplogs[tmplogs.length - 1];
    }

    /**
     * Returns an string with plugins config details (related to system config)
     *
     * @return String object
     */
    public String getConfigDetails()
    {
        // Walks the system summary sections in the order from getSortedExtensions(). Each one gets
        // a localized title line, and its text follows when the extension's class can be created
        // as an ISystemSummarySection. A failed creation still writes the title, writes no body
        // and logs the error.
        StringBuilder buffer = new StringBuilder();

        // append the system summary sections contributed to the workbench
        IConfigurationElement[] configElements = getSortedExtensions();

        // for every entry found, add its summary
        for (int i = 0; i < configElements.length; i++)
        {
            IConfigurationElement element = configElements[i];
            Object obj = null;

            try
            {
                obj = WorkbenchPlugin.createExtension(element, ATT_SYSTEM_SUMMARY_SECTION);
            }
            catch (CoreException e)
            {
                Debug.log.out("SupportSendingPage.getConfigDetails(): Exception reading extension"); //$NON-NLS-1$
            }

            buffer.append(System.getProperty("line.separator")); //$NON-NLS-1$
            // The title comes from the element's sectionTitle attribute, bound into the
            // workbench's own section-title message.
            buffer.append(org.eclipse.osgi.util.NLS.bind(WorkbenchMessages.SystemSummary_sectionTitle, element.getAttribute("sectionTitle"))); //$NON-NLS-1$
            buffer.append(System.getProperty("line.separator")); //$NON-NLS-1$

            if (obj instanceof ISystemSummarySection)
            {
                ISystemSummarySection logSection = (ISystemSummarySection) obj;
                String logs = genLogSection(logSection);

                buffer.append(logs);
            }
            else
            {
                Debug.log.out("SupportSendingPage.getConfigDetails(): SystemSummary error");
            }
        }

        return (buffer.toString());
    }

    /**
     * Runs in the active window. It first obtains a valid macOS system password, from properties
     * or by prompting until one passes; cancelling ends the task with no proxy changes. It then
     * compares the backed-up and current system proxy settings against the recorder's own proxy
     * settings. That comparison picks the default proxy configuration and decides whether the
     * backup is kept.
     */
    private void configureOSX()
    {
        PredefinedMetricDefinition metrics[] = PredefinedMetricDefinition.REPORT_TXN_METRICS;

        WorkbenchUtils.runInActiveWindow(new WorkbenchWindowTask()
        {
            public void run(IWorkbenchWindow window)
            {
                SystemProperties props = SystemProperties.getInstance();
                Display.setAppName("Load Tester");

                // check a stored system password, or ask the user for one until it is valid
                boolean bPassValid = false;
                // A stored password is checked first, so the dialog appears only when no password
                // is stored or the stored one is rejected.
                if (props.isPasswordSet())
                {
                    String strPass = props.getSystemPassword();
                    bPassValid = OSXProxySettings.checkSystemPassword(strPass);
                }
                if (!bPassValid)
                {
                    PasswordDialog dlg = new PasswordDialog(window.getShell(),
                            TextFactory.getText("OSXPasswordDialog.title"), TextFactory
                            .getText("OSXPasswordDialog.explanation"));

                    String strPass = "";
                    // The same dialog reopens after each rejected password. Any result other than
                    // OK returns from the whole task, which skips proxy setup and leaves the
                    // stored password unchanged.
                    while (!bPassValid)
                    {
                        int valueReturn = dlg.open();
                        if (valueReturn != Window.OK)
                        {
                            return;
                        }
                        strPass = dlg.getPassword();

                        bPassValid = OSXProxySettings.checkSystemPassword(strPass);
                    }
                    // if the password dialog is valid and we got to here, save the password in properties
                    props.setSystemPassword(strPass);
                }

                // remember what the value of the command was
                boolean bProxySettingResult = true;
                try
                {
                    BrowserProxySettings diskSettings = OSXProxySettings.readProxySettingsFromDisk();
                    BrowserProxySettings existingSettings =
                            OSXProxySettings.getOriginalOSXSystemProxySettings();
                    Recorder rec = Recorder.getInstance();
                    // The recorder's HTTP and HTTPS ports are turned into the settings for going
                    // through the internal proxy, and their host is the reference for each
                    // comparison below.
                    BrowserProxySettings proxyRecorderSettings =
                            BrowserLaunchSynchronizer.createSettingsForInternalProxy(rec.getHttpPort(),
                                    rec.getHttpsPort());

                    if (diskSettings != null)
                    {
                        if (diskSettings.getHttpProxyHost() != null)
                        {
                            String strDiskHost = diskSettings.getHttpProxyHost().trim();
                            String strRecorderHost = proxyRecorderSettings.getHttpProxyHost().trim();

                            // A backup whose host differs from the recorder host, ignoring case
                            // and surrounding spaces, becomes the default configuration. A backup
                            // that matches the recorder host is deleted. For example, " HOST " and
                            // "host" count as equal.
                            if (!strDiskHost.equalsIgnoreCase(strRecorderHost))
                            {
                                ProxyConfigurationManager.getInstance().setDefaultConfiguration(
                                        diskSettings);
                            }
                            else
                            {
                                OSXProxySettings.deleteBackupProxySettings();
                            }
                        }
                        else
                        {
                            diskSettings = null;
                        }
                    }
                    // When the OS currently uses no proxy, the backup is deleted. When it uses a
                    // proxy other than the recorder, those settings are backed up and made the
                    // default. When it already points at the recorder, the recorder settings are
                    // reapplied to the OS. This comparison ignores case but does not trim spaces.
                    if (!existingSettings.useProxy())
                    {
                        OSXProxySettings.deleteBackupProxySettings();
                    }
                    else
                    {
                        String strExistingProxyHost = existingSettings.getHttpProxyHost();
                        String strRecorderHost = proxyRecorderSettings.getHttpProxyHost();

                        if (!strExistingProxyHost.equalsIgnoreCase(strRecorderHost))
                        {
                            OSXProxySettings.saveProxySettingsToDisk(existingSettings);

                            // the system proxy is not the recorder, so keep the existing settings
                            // as the default configuration
                            bProxySettingResult =
                                    ProxyConfigurationManager.getInstance().setDefaultConfiguration(
                                            existingSettings);
                            ProxyConfigurationManager.getInstance().initDefaultBrowserProxySettings();
                        }
                        else
                        {
                            OSXProxySettings.setOSXSystemHTTPProxy(proxyRecorderSettings);
                        }
                    }
                }
                catch (Exception ex)
                {
                    Debug.log.out("WpiCore.restoreSavedBrowserSettings() - unable to set system HTTP Proxy", ex);

                    ErrorDialog.openError(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), null,
                            null, new Status(IStatus.ERROR, WpiCore.ID, 0,
                                    TextFactory.getText("WpiCore.set_http_proxy_error_message"), ex));
                }

                // Only the setDefaultConfiguration result in the non-recorder branch can make this
                // false, and a false result is reported with the same error dialog as an
                // exception.
                if ((!bProxySettingResult))
                {
                    Debug.log.out("WpiCore.restoreSavedBrowserSettings() - unable to set system HTTP Proxy");

                    Exception ex = new Exception("Unable to set the system proxy on OSX.");
                    ErrorDialog.openError(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), null,
                            null, new Status(IStatus.ERROR, WpiCore.ID, 0,
                                    TextFactory.getText("WpiCore.set_http_proxy_error_message"), ex));
                    return;
                }
            }
        });
    }

    // get sorted list of extensions
    private IConfigurationElement[] getSortedExtensions()
    {
        // Returns the workbench's system summary section elements sorted with a locale-aware
        // collator. Elements compare by id when both ids exist and differ, otherwise by title,
        // with a missing title treated as empty. For example, ids "a.x" and "b.y" sort by id,
        // while two elements sharing an id, or one without an id, sort by title.
        IExtensionRegistry registry = Platform.getExtensionRegistry();
        IConfigurationElement[] configElements =
                registry.getConfigurationElementsFor(WorkbenchPlugin.PI_WORKBENCH, PL_SYSTEM_SUMMARY_SECTIONS);

        Arrays.sort(configElements, new Comparator()
        {
            // The collator is created with the default locale once per comparator, so once per
            // sort.
            Collator collator = Collator.getInstance(Locale.getDefault());

            public int compare(Object o1, Object o2)
            {
                IConfigurationElement element1 = (IConfigurationElement) o1;
                IConfigurationElement element2 = (IConfigurationElement) o2;
                String id1 = element1.getAttribute(ATT_ID);
                String id2 = element2.getAttribute(ATT_ID);
                if ((id1 != null) && (id2 != null) && (!id1.equals(id2)))
                {
                    return collator.compare(id1, id2);
                }

                String title1 = element1.getAttribute(ATT_TITLE);
                String title2 = element2.getAttribute(ATT_TITLE);
                if (title1 == null)
                {
                    title1 = ""; //$NON-NLS-1$
                }

                if (title2 == null)
                {
                    title2 = ""; //$NON-NLS-1$
                }
                return collator.compare(title1, title2);
            }
        });

        return configElements;
    }

    /**
     * PL_SYSTEM_SUMMARY_SECTIONS extension point.
     */
    private final static String PL_SYSTEM_SUMMARY_SECTIONS = "systemSummarySections"; //$NON-NLS-1$
    /**
     * Tag from org.eclipse.ui plugin SystemSummarySection extension class
     */
    private final static String ATT_SYSTEM_SUMMARY_SECTION = "class"; //$NON-NLS-1$
    /**
     * Tag from org.eclipse.ui plugin SystemSummarySection extension title
     */
    private final static String ATT_TITLE = "sectionTitle"; //$NON-NLS-1$
    /**
     * Tag from org.eclipse.ui plugin SystemSummarySection extension ID
     */
    private final static String ATT_ID = "id"; //$NON-NLS-1$

    public static String getHelpHref(String filename)
    {
        // For example, "x.htm" gives "/com.dalvinia.analyzer.help/Content/x.htm". The
        // plugin ID is the help prefix without its trailing dot.
        return '/' + WPI_HELP_PLUGIN_ID + "/Content/" + filename;
    }

    /**
     * Collects the section's output in memory; closing the PrintWriter flushes it into the
     * StringWriter before the text is read.
     */
    private String genLogSection(ISystemSummarySection sum)
    {
        StringWriter out = new StringWriter();
        PrintWriter writer = new PrintWriter(out);

        sum.write(writer);

        writer.close();

        return out.toString();
    }

    // create or load section settings for this dialog
    public IDialogSettings getSettings(String section_name)
    {
        // Returns the named section of this plug-in's dialog settings. On first use the section is
        // created and added, so later calls return that same section and it is kept with the
        // plug-in's dialog settings.
        IDialogSettings settings = getDialogSettings();

        IDialogSettings section_settings = settings.getSection(section_name);

        if (section_settings == null)
        {
            // there are no preferences settings for this section yet
            // create a new one
            section_settings = new DialogSettings(section_name);

            settings.addSection(section_settings);
        }

        return section_settings;
    }

    // location of the workspace log file
    public static final String WORKSPACE_LOGFILE = ".log";
    /**
     * Appended directly to the workspace path, so it carries its own leading slash; together with
     * WORKSPACE_LOGFILE it names the .log file inside .metadata under the workspace.
     */
    public static final String WORKSPACE_LOG_DIR = "/.metadata";
    /**
     * getDiagnosticsLogs() writes this same separator text inline before and after each section
     * title.
     */
    public static final String SEPARATOR_START = "\n\n\n--------------\n";
    public static final String SEPARATOR_END = "\n--------------\n\n\n";

}
