package com.dalvinia.plugin.wpicore.browser;

import com.webperfcenter.browser.Browser;
import com.webperfcenter.browser.BrowserConfigurationManager;
import com.webperfcenter.browser.BrowserLaunchContext;
import com.webperfcenter.browser.BrowserProxySettings;
import com.webperfcenter.browser.OSXProxySettings;
import com.webperfcenter.browser.SavedBrowserConfig;
import com.webperfcenter.trainer.model.SystemProperties;
import com.webperfcenter.trainer.recorder.Recorder;
import com.webperfcenter.trainer.server.SystemFactory;
import com.webperfcenter.util.Debug;
import com.webperfcenter.util.DebugProperties;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.net.http.MultiProtocolServer;
import com.dalvinia.net.http.io.BrowserConnectionHandler;
import com.dalvinia.net.http.io.ChannelConnectionHandler;
import com.dalvinia.net.http.io.ConnectionListener;
import com.dalvinia.plugin.wpicore.dialogs.DialogUtils;
import com.dalvinia.plugin.wpicore.recording.StopAction;
import com.dalvinia.swt.PasswordDialog;
import com.dalvinia.swt.async.AsyncUpdater;
import com.dalvinia.swt.async.MessageDialogUpdate;
import com.dalvinia.util.ConcurrentMethodDispatcher;
import com.dalvinia.util.MethodDispatcher;
import com.dalvinia.util.threads.ThreadUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.browser.LocationEvent;
import org.eclipse.swt.browser.LocationListener;
import org.eclipse.swt.browser.ProgressEvent;
import org.eclipse.swt.browser.ProgressListener;
import org.eclipse.ui.PlatformUI;

public class BrowserLaunchSynchronizer
  {
  /**
   * Launch the specified Browser control to the specified URL so it can
   * send data through our proxy. A separate thread is started
   * to configure the browser and launch it. Calling the {@link #cancelLastBrowserLaunch()}
   * method will stop the thread (and probably the proxification as well).
   * 
   * If the ap is running on Mac OS X, this method will retreive the
   * workstation's sudo password if it is not already known. This is required
   * to interact with the Mac's proxy settings.
   * 
   * @param browser_to_launch the Browser to launch
   * @param url the first URL to send to the Browser
   * @param recorder the Recorder to use as a proxy
   * 
   * @return the Thread used for this proxification operation
   */
  public synchronized static Thread configureAndLaunchBrowser( Browser browser_to_launch, String url, Recorder recorder )
    {
    if ( SystemFactory.getInstance().getSystem().isOSX() )
      checkOSXPassword();

    BrowserProxySettings browser_settings = createSettingsForRecorder( browser_to_launch, recorder );
    BrowserLauncher launcher = new BrowserLauncher( browser_to_launch, url, browser_settings, recorder );
    // Priority 5 equals Thread.NORM_PRIORITY, while the embedded widget proxifier uses 2. Either
    // value is capped at the maximum priority of the _launchers group.
    Thread t = startProxifier( launcher, 5 );
    // Remembered under the class lock so that cancelLastBrowserLaunch can interrupt this launch
    // and addListenerIfBrowserWindowOpen can check whether it is still alive. Only the latest
    // launch is tracked; an earlier one that is still running can then be stopped only by
    // shutDown.
    _last_browser_launch = t;

    return ( t );
    }


  /**
   * Prepare for an in-process browser to use the specified server as a proxy.
   * 
   * If the ap is running on Mac OS X, this method will retreive the
   * workstation's sudo password if it is not already known. This is required
   * to interact with the Mac's proxy settings.
   * 
   * @param server the MultiProtocolServer to use as a proxy.
   * 
   * @return true
   * 
   * @throws Exception (or subclass) if the proxy cannot be configured
   */
  public static boolean applySettingsForInProcessBrowser( MultiProtocolServer server )
    throws Exception
    {
    boolean result = true;

    if ( SystemFactory.getInstance().getSystem().isOSX() )
      checkOSXPassword();

    // This is always true, even when the password dialog was cancelled.
    return ( result );
    }


  /**
   * Check the OS X Password for an OS X system.
   * Display a popup window to ask the admin password for the system, asking
   * until a valid one is entered or the dialog is cancelled.
   * If this gets setup correctly, Test Trainer will have ready access to
   * modify the settings of the system.
   */
  public static void checkOSXPassword()
    {
    SystemProperties props = SystemProperties.getInstance();

    if ( !props.isPasswordSet() )
      {
      // The shell comes from the active workbench window. Eclipse returns null for that window off
      // the UI thread, so this must be called on the UI thread.
      PasswordDialog dlg = new PasswordDialog( PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
                                               TextFactory.getText( "OSXPasswordDialog.title" ),
                                               TextFactory.getText( "OSXPasswordDialog.explanation" ) );

      // ask for password, until one is validated.
      boolean bPassValid = false;
      String strPass = "";

      // The same dialog is reopened after each rejected password. Cancelling returns without
      // storing anything, so isPasswordSet stays false and the next call asks again.
      while ( !bPassValid )
        {
        int valueReturn = dlg.open();

        if ( valueReturn != Window.OK )
          {
          return;
          }
        strPass = dlg.getPassword();

        bPassValid = OSXProxySettings.checkSystemPassword( strPass );
        }

      // Only a password that checkSystemPassword accepted is ever stored.
      props.setSystemPassword( strPass );
      }
    }


  /**
   * Configure a SWT Browser widget to use the default Browser. The widget
   * will then be used by the Content View to refresh the current page when
   * proxy settings change.
   */
  public static void performDefaultEmbeddedBrowserConfiguration( org.eclipse.swt.browser.Browser browser_control_widget,
                                                                 BrowserLaunchListener listener,
                                                                 MultiProtocolServer server  )
      {
          performEmbeddedBrowserConfiguration( new WidgetProxifier(  BrowserConfigurationManager.getInstance()
                                                                                          .getSystemDefaultBrowser(),
                                                            SystemProperties.getInstance().getEmbeddedBrowserInitPageURL(),
                                                            createSettingsForContentView( server ),
                                                            browser_control_widget,
                                                            listener                                                 ) );

      }



  /**
   * Performs no configuration.
   */
    public static void performEmbeddedBrowserConfiguration( org.eclipse.swt.browser.Browser browser_control_widget,
                                                            BrowserLaunchListener listener,
                                                            MultiProtocolServer server  )
    {
      }


  /**
   * Proxify the embedded browser, using the specified BrowserProxifier.
   * This starts the proxifier's thread.
   */
  private static void performEmbeddedBrowserConfiguration( BrowserProxifier proxifier )
    {
    // Priority 2 is below Thread.NORM_PRIORITY (5), so the widget setup yields to normal work.
    startProxifier( proxifier, 2 );
    }


  /**
   * Interrupt the most recently started browser launch thread, if any.
   */
  public synchronized static void cancelLastBrowserLaunch()
    {
    if ( _last_browser_launch != null )
      {
      _last_browser_launch.interrupt();
      _last_browser_launch = null;
      }
    }


  /**
   * Run the specified BrowserProxifier in a new thread of the launcher group.
   * 
   * @param proxifier the proxifier to run
   * @param priority the priority of the new thread
   * @return the started thread
   */
  private synchronized static Thread startProxifier( BrowserProxifier proxifier, int priority )
    {
    // The thread is created in _launchers so that shutDown can find, interrupt and join it. After
    // shutDown has destroyed the group, creating a thread in it throws
    // IllegalThreadStateException.
    Thread t = new Thread( _launchers, proxifier, proxifier.getOperationDescription() );
    t.setPriority( priority );
    t.start();
    return ( t );
    }


  /**
   * Creates a BrowserProxySettings to force the Browser to use the socket-based
   * Recorder built into Test Trainer. It is assumed
   * to always use the HTTP version that supports pipelining, since the Recorder
   * fully supports it.
   * 
   * @param httpport the HTTP port of the Recorder to use
   * @param sslport the SSL port of the Recorder to use
   * 
   * @return settings pointing HTTP and HTTPS at the given local ports
   */
  public static BrowserProxySettings createSettingsForInternalProxy( int httpport, int sslport )
    {
    BrowserProxySettings settings = new BrowserProxySettings();
    // Both protocols point at the loopback address, so only a proxy on this machine is used. The
    // empty exception list sends every host through it.
    settings.setProxy( "http", "127.0.0.1", httpport );
    settings.setProxy( "https", "127.0.0.1", sslport );
    settings.setProxyExceptions( new ArrayList<String>() );
    settings.setUserConfigurationScope( true );
    settings.setHttpVersion11( true );
    return ( settings );
    }


  /**
   * This method creates a settings object to manage the
   * Test Trainer embedded viewer: proxied through the server,
   * using HTTP/1.1 to the proxy, with page refresh enabled.
   *
   * @param server the MultiProtocolServer currently being used by Test Trainer
   * @return the BrowserProxySettings for the embedded Browser widget
   */
  private static BrowserProxySettings createSettingsForContentView( MultiProtocolServer server )
    {
    BrowserProxySettings settings = createSettingsForInternalProxy( server.getHttpPort(), server.getHttpsPort() );
    // The content view always talks HTTP/1.1 to the proxy. The recorder variant copies this choice
    // from the browser's original settings instead.
    settings.setProxyHttpVersion11( true );

    // We want to ensure that the Content View reloads its page after
    // any data has changed.
    settings.setPageRefresh( true );
    return ( settings );
    }


  /**
   * Create the BrowserProxySettings that will be used to point a Browser at
   * the Test Trainer Recorder built-in socket proxy.
   * This will populate the same alternate connections as originally configured
   * to the Browser, changing their proxies to the same provided in the default settings
   * for the Browser.
   * 
   * Additionally refresh the Browser's original settings, in case they have changed since
   * the Browser object was initialized.
   * 
   * @param b the Browser being pointed at a Recorder. may not be null
   * @param rec the Recorder that will be used as the Browser's proxy
   * 
   * @return the BrowserProxySettings used for proxification.
   */
  public static BrowserProxySettings createSettingsForRecorder( Browser b, Recorder rec )
    {
    try
      {
      // If the refresh fails, it is only logged, and the settings loaded earlier by the Browser
      // are used as the original.
      b.reinitializeOriginalProxySettings();
      }
    catch ( Exception ex )
      {
      Debug.log.out( "BrowserLaunchSynchronizer.createSettingsForRecorder - unable to refresh browser configuration", ex );
      }

    BrowserProxySettings bps = createSettingsForRecorder( b.getOriginalProxySettings(), rec );
    bps.setBrowserUserPreferences( b.getUserPreferencesForRecording() );
    return ( bps );
    }


  /**
   * Create the BrowserProxySettings that will be used to point a Browser at
   * the Test Trainer Recorder built-in socket proxy.
   * This will populate the same alternate connections as originally configured
   * to the Browser, changing their proxies to the same provided in the default settings
   * for the Browser.
   * 
   * @param original_settings the original BrowserProxySettings to mimic
   * @param rec the Recorder that will be used as the Browser's proxy
   * 
   * @return the BrowserProxySettings used for proxification.
   * 
   */
  private static BrowserProxySettings createSettingsForRecorder( BrowserProxySettings original_settings, Recorder rec )
    {
    BrowserProxySettings bps = createSettingsForInternalProxy( rec.getHttpPort(), rec.getHttpsPort() );
    
    // With no original settings, the result is the plain internal proxy: no alternate connections
    // and no copied page-refresh setting.
    if ( original_settings != null )
      {
      bps.copyPageRefresh( original_settings );
      bps.setProxyHttpVersion11( original_settings.willUseHttpVersion11() );

      // A LinkedHashMap keeps the alternate connections in their original order. The recursion
      // converts nested alternates too, and every level points at the same recorder ports.
      Map<String, BrowserProxySettings> alt_connection_settings = new LinkedHashMap<String, BrowserProxySettings>();
      
      for ( Map.Entry<String, BrowserProxySettings> me : original_settings.getAlternateConnections().entrySet() )
        alt_connection_settings.put( me.getKey(), createSettingsForRecorder( me.getValue(), rec ) );

      bps.setAlternateConnectionSettings( alt_connection_settings );
      }

    return ( bps );
    }


  /**
   * Stop any BrowserLauncher threads that may be running. 
   * @throws InterruptedException if this calling thread is interrupted while waiting for threads
   *  to acknowledge their interruptions so they can clean up and quit gracefully
   */
  public static synchronized void shutDown() throws InterruptedException
    {
    try
      {
      // activeCount is only an estimate. enumerate fills at most thread_count slots, and its
      // return value, not the estimate, bounds the loop; a thread started after enumerate is not
      // joined.
      int thread_count = _launchers.activeCount();

      if ( thread_count > 0 )
        {
        // Tell all threads to halt as soon as possible.
        _launchers.interrupt();

        // Wait for all threads to finish.
        Thread[] threads = new Thread[thread_count];
  
        for ( thread_count = _launchers.enumerate( threads ) - 1; thread_count >= 0; --thread_count )
          {
          threads[thread_count].join();
          // The reference is dropped once its thread has ended.
          threads[thread_count] = null;
          }
        }
      }

    finally
      {
      // ThreadGroup.destroy throws IllegalThreadStateException if the group still has live threads
      // or was already destroyed.
      _launchers.destroy();
      }
    }


  /**
   * Remove the specified listener from the list of objects listening for notification
   * that a browser has opened or closed.
   * 
   * @param listener the listener to stop notifying of browser open/close state changes.
   */
  public static void removeListener( BrowserWindowListener listener )
    {
    _browser_window_target.removeTarget( listener );
    }


  /**
   * Add the specified listener to the list of objects listening for notification
   * that a browser has opened or closed.
   * 
   * @param listener the listener that should be notified of browser open/close events.
   */
  public static void addListener( BrowserWindowListener listener )
    {
    _browser_window_target.addTarget( listener );
    }


  /**
   * Add the specified listener to the list of objects listening for notification
   * that a browser has been closed, but only if the thread of the most-recently
   * launched browser is still running.
   * 
   * @param listener the listener that should possibly be notified of
   *  browser open/close events.
   * 
   * @return true if the listener was added, false if there is no browser to close.
   */
  public static synchronized boolean addListenerIfBrowserWindowOpen( BrowserWindowListener listener )
    {
    // The listener is added only while the last launch thread is running, so it is not left
    // waiting for a close event that will never come.
    if ( _last_browser_launch != null && _last_browser_launch.isAlive() )
      {
    	_browser_window_target.addTarget( listener );
    	return ( true );
      }

    else
      return ( false );
    }


  /**
   * Selective bitfield constant for which ways we track settings.
   */
  public static final int SETTINGS_PROXIFIED = 1;
  /**
   * The flags are distinct bits and can be combined with "|". For example, SETTINGS_PROXIFIED |
   * WINDOW_CLOSED = 1 | 4 = 5. MAX_SETTING_FLAG equals the highest single flag.
   */
  public static final int SETTINGS_RESTORED  = 2;
  public static final int WINDOW_CLOSED      = 4;
  public static final int MAX_SETTING_FLAG   = 4;


  /**
   * Method layer to turn other objects into {@link BrowserWindowListener} instances
   * as long as the real work is done in implementers that only care about
   * specific events.
   */
  private final static MethodDispatcher _browser_window_target = new ConcurrentMethodDispatcher( BrowserWindowListener.class );

  /**
   * Convenience variable to return the result of getImplementation. DO NOT
   * RETESET THIS VARIABLE.
   */
  final static BrowserWindowListener _browser_listener = (BrowserWindowListener) MethodDispatcher.getImplementation( _browser_window_target );

  /**
   * The ThreadGroup that will start browser launchers in the appropriate state.
   */
  private final static ThreadGroup _launchers = new ThreadGroup( ThreadUtils.getWpiUtilsGroup(), "BrowserLaunchers" );
  
  /**
   * The last Browser Launcher that was initiated. This may still be running.
   */
  private static Thread _last_browser_launch = null;

  /**
   * The long value to use for the timeout when waiting for a proxy to be configured.
   */
  public final static long MAX_LAUNCH_WAIT_MS = SystemProperties.getInstance().getBrowserLaunchTimeout().toMilliSeconds();

  /**
   * This is read once at class load. WidgetProxifier.checkAndRefresh clears bits from it
   * afterwards.
   */
  static int REFRESH_FLAGS = SystemProperties.getInstance().getBrowserRefreshFlags();
  
  /**
   * Turns debug output on (true) or off (false)
   */
  public static boolean _debug_progress = DebugProperties.getDebugState( "BrowserLaunchSynchronizer.progress" );


  public static abstract class BrowserProxifier
    implements Runnable
    {
    protected BrowserProxifier( Browser b, String url, BrowserProxySettings bps, BrowserLaunchContext context )
      {
      // The non-short-circuit "|" evaluates all three comparisons. The url is not checked and may
      // be null.
      if ( b == null | bps == null | context == null )
        throw ( new NullPointerException() );

      _browser = b;
      _recording_settings = bps;
      _launch_context = context;
      // This abstract method runs before any subclass constructor body. Overrides may use
      // _browser, which is assigned above, but not fields of their own class.
      _clear_browser_cache = clearBrowserCache();

      _url = url;
      }
    
    
    String getOperationDescription()
      {
      // The result is the thread name: the browser name, the simple class name, then the proxied
      // protocols.
      return ( _browser.getName() + ' ' + getClass().getSimpleName() + " from " + _recording_settings.getProxyProtocols() );
      }


    /**
     * Every exception is only logged, so the thread ends quietly and callers get no failure signal
     * from it.
     */
    public final void run()
      {
      try
        {
        proxifyBrowser();
        }
      catch ( Exception e )
        {
        Debug.log.out( "BrowserLaunchSynchronizer: failed launching browser - ", e );
        }
      }


    /**
     * @return true if the browser's cache should be cleared before launching it
     */
    protected abstract boolean clearBrowserCache();
    
    
    /**
     * Using the provided BrowserProxySettings, proxify the browser from the URL,
     * restoring proxy settings when it is appropriate to do so.
     * 
     * @throws Exception if there is a problem configuring or displaying the
     *  requested proxy operation
     */
    protected void proxifyBrowser() throws Exception
      {
      // Only one proxifier at a time can change, push and restore proxy settings.
      synchronized ( BrowserProxifier.class )
        {
        // Thread.interrupted clears the flag. A launch cancelled while it waited for the lock
        // returns before any setting is touched.
        if ( Thread.interrupted() )
          return;

        prepareForLaunch();

        try
          {
          pushBrowser();
          }

        finally
          {
          // On OS X, setAndSaveOriginalProxySettings returns before recording original settings,
          // and no restore is attempted here.
          if ( !SystemFactory.getInstance().getSystem().isOSX() )
            restoreSettings();
          }
        }
      }


    /**
     * Reload the current settings on this workstation and save them to disk
     * using a SavedBrowserConfig record. Does nothing on OS X.
     * 
     * @throws Exception if any part of the proxification operations fail
     */
    private void setAndSaveOriginalProxySettings()
      throws Exception
      {
      if ( SystemFactory.getInstance().getSystem().isOSX() )
          return;

      // This flag is reset each time the original settings are captured.
      _app_proxifier_pending = false;

      // The settings are reloaded so that the backup reflects the workstation as it is now, not as
      // it was when the Browser object was created.
      _browser.reinitializeOriginalProxySettings();
      _original_settings = _browser.getOriginalProxySettings();

      // Save the browser's configuration in case of a catastrophic
      // failure (like a core dump or power outage) prevents the
      // settings from being set back to their original state.

      _saved_config = new SavedBrowserConfig();
      // The backup is written before prepareProxySettings replaces the settings, so a crash after
      // the switch still leaves the originals on disk.
      _saved_config.setBrowser( _browser.getName(), _original_settings );

      try
        {
        _saved_config.save();
        }

      // A failed backup is only logged; the launch continues.
      catch ( java.io.IOException ioe )
        {
        Debug.log.out( "BrowserLaunchSynchronizer: failed backing up browser proxy settings", ioe );
        }
      }


    /**
     * Prepare the browser for a state change to send all its traffic through
     * the Test Trainer server.
     * 
     * @throws Exception if any part of the proxification operations fail
     */
    protected void prepareProxySettings( )
      throws Exception
      {
      // The originals must be captured before setProxySettings overwrites them; restoreSettings
      // depends on _original_settings.
      setAndSaveOriginalProxySettings();

      if ( _debug_progress )
        Debug.log.out( "BrowserLaunchSynchronizer$BrowserProxifier.prepareProxySettings() - Original settings are:\n" + _original_settings );

      // Storing the settings in the Browser is not enough; saveApplicableSettings then applies
      // them for the launch context.
      _browser.setProxySettings( _recording_settings );

      try
        {
        saveApplicableSettings();
        if ( _debug_progress )
          Debug.log.out( "BrowserLaunchSynchronizer$BrowserProxifier.prepareProxySettings() - New settings should be:\n" + _recording_settings );

        checkAndRefresh( SETTINGS_PROXIFIED );
        }

      catch ( Exception e )
        {
        try
          {
          // The browser is backed out to its originals before the exception is rethrown. On OS X
          // there are no originals, so this does nothing.
          restoreSettings();
          }

        // Log a failure to back out, but report the original failure.

        catch ( Exception dble )
          {
          Debug.log.out( "BrowserLaunchSynchronizer: failure while backing out proxification", dble );
          }

        throw ( e );
        }
      }


    /**
     * Apply the Browser's current proxy settings for this proxifier's launch context.
     * 
     * @throws Exception
     */
    protected void saveApplicableSettings()
      throws Exception
      {
      // The same call applies both the recording settings and, during restore, the original
      // settings, so setProxySettings must always come first.
      _browser.setCurrentProxySettings( _launch_context );
      }


    /**
     * Prepare for Browser launch by saving the current proxy settings,
     * replacing them with settings suitable for capture and clearing
     * the cache when appropriate.
     * 
     * @throws Exception if there is any problem forcing the system to
     *  accept the provided settings
     */
    protected void prepareForLaunch() throws Exception
      {
      prepareProxySettings();
      // The cache is cleared only after the proxy switch has succeeded. A failed switch throws
      // before this point.
      clearCache();
      }


    /**
     * Clear the Browser's cache if Test Trainer settings direct this to be
     * done prior to launching the browser. The Browser's implementation-specific
     * cache mechanism, not the system's, is used.
     */
    protected void clearCache()
      {
      if ( _clear_browser_cache )
        _browser.clearCache();
      }


    /**
     * Using the passed-in settings, launch a Browser of the appropriate type
     * (internal, external process, etc) suitable for the implementer.
     * 
     * @throws Exception if the Browser cannot be pushed.
     */
    protected abstract void pushBrowser()
      throws Exception;


    /**
     * After using a Browser to complete an operation and wait for either initial
     * connection or closure of the Browser, restore the original proxy settings
     * active when the Browser proxification was cleaned up.
     * 
     * This method cleans up metadata about the BrowserLauncher in preparation for
     * another launch.
     * 
     * @throws Exception if there is a problem configuring the Browser settings
     *  back into those that were initially provided.
     */
    protected void restoreSettings( )
      throws Exception
      {
      // If the original settings were not set, this proxifier wasn't used.
      if ( _original_settings == null )
        return;

      // Restore the original settings...

      _browser.setProxySettings( _original_settings );

      // The original settings must be re-applied before the disk backup is emptied.
      saveApplicableSettings();

      if ( _debug_progress )
        Debug.log.out( "BrowserLaunchSynchronizer$BrowserProxifier.restoreProxySettings() - restoring original settings." );

      // The original settings are back in place, so the emergency backup
      // is no longer needed.

      if ( _saved_config != null )
        {
        try
          {
          _saved_config.saveEmpty();
          }

        catch ( java.io.IOException e )
          {
          Debug.log.out( "BrowserLaunchSynchronizer: error cleaning up saved browser config", e );
          }
        }
      
      checkAndRefresh( SETTINGS_RESTORED );
      }


    /**
     * Perform extension-specific cleanups after the BrowserProxifier
     * accomplishes the following tasks:
     * 
     *    proxifyBrowser returns
     *    restoreSettings returns
     * 
     * @param type the flag of the event that occurred
     * @return the flags handled; always 0 here
     */
    protected int checkAndRefresh( int type )
      {
      // Subclasses return the flags they handled. WidgetProxifier clears the returned bits from
      // REFRESH_FLAGS.
      return ( 0 );
      }

    /**
     * If true, this was proxified to satisfy a Test Trainer need
     */
    protected boolean _app_proxifier_pending;
    
    /**
     * Stores the backup we keep of the original proxy settings on
     * the machine before we launch the browser.
     */
    protected BrowserProxySettings _original_settings = null;

    /**
     * The settings intended by the recorder.
     */
    protected BrowserProxySettings _recording_settings = null;

    /**
     * The SavedBrowserConfig for maintaining disk backup
     * of the Browsers proxy settings.
     */
    private SavedBrowserConfig _saved_config = null;

    /**
     * If true, the cache associated with _browser should be cleared prior to
     * launching it
     */
    private boolean _clear_browser_cache = false;

    /**
     * The context for how proxy settings should be applied.
     */
    protected BrowserLaunchContext _launch_context = null;

    /**
     * The Browser instance being launched
     */
    protected Browser _browser = null;

    /**
     * The URL to launch at startup
     */
    protected String _url = "";
    }


  static class BrowserLauncher
    extends BrowserProxifier
    {
    protected BrowserLauncher( Browser b, String url, BrowserProxySettings bps, Recorder r )
      {
      super( b, url, bps, BrowserLaunchContext.EXTERNAL_RECORDING_WINDOW );

      if ( r == null )
        throw ( new NullPointerException() );

      _recorder = r;
      }


    protected void proxifyBrowser() throws Exception
      {
      // In "wait for first connection" mode, super restores the settings and releases the
      // proxifier lock, and the wait below happens outside the lock. In "keep proxified" mode
      // pushBrowser has already waited and cleared _proc, so this returns at once.
      super.proxifyBrowser();

      // If the Process did not start normally for some reason, don't
      // treat it as a child to manage.
      
      if ( _proc == null )
        return;

      try
        {
        if ( _browser.getContinueRecordingAfterProcessExit() )
          _recorder.waitUntilEndOfRecording();
        else
          waitForBrowserTermination();
        }
      
      catch ( InterruptedException e )
        {
        // The interrupt comes from cancelLastBrowserLaunch or shutDown. Catching it clears the
        // interrupt flag, and the cleanup below still runs.
        browserForcefullyTerminated();
        }

      // This detects anything else that changed the proxy settings while the browser was running.
      checkAndRestoreProxySettings();

      synchronized ( BrowserLaunchSynchronizer.class )
        {
        checkAndRefresh( WINDOW_CLOSED );
        }
      
      // In "keep proxified" mode, pushBrowser sends this event instead.
      _browser_listener.browserWindowClosed( _browser );
      }


    /**
     * Called when waiting on the browser is interrupted.
     */
    protected void browserForcefullyTerminated()
      {
      }


    /**
     * Block until the Browser process finishes. If recording is still active
     * then, stop it.
     */
    protected void waitForBrowserTermination() throws InterruptedException
      {
      System.out.println( "DEBUG BrowserLaunchSynchronizer: Waiting for " + _browser.getName() + " process to terminate..." );

      // This blocks the launcher thread until the process exits. A non-zero exit code is always
      // logged.
      int result = _proc.waitFor();

      System.out.println( "DEBUG BrowserLaunchSynchronizer: " + _browser.getName() + " process terminated with exit code " + result );

      if ( _debug_progress || result != 0 )
        Debug.log.out( "BrowserLaunchSynchronizer$BrowserLauncher.proxifyBrowser() - browser terminated with exit code " + result );

      if ( _recorder.getRecording() )
        {
        System.out.println( "DEBUG BrowserLaunchSynchronizer: " + _browser.getName() +
                            " process ended while recording was active - stopping recording" );
        // This is a background thread, so stopping the recording is posted to the SWT display
        // thread.
        AsyncUpdater.getInstance().getDisplay().asyncExec(
          new Runnable()
            {
            public void run()
              {
              StopAction.doStop();
              }
            } );
        }
      }

    /**
     * Check to see if proxy settings have recently changed, and if they have been changed
     * and are different, give the user the opportunity to restore our changes immediately.
     */
    protected void checkAndRestoreProxySettings()
      {
      try
        {
        synchronized ( BrowserLaunchSynchronizer.class )
          {
          _browser.reinitializeOriginalProxySettings();

          BrowserProxySettings active_settings = _browser.getOriginalProxySettings();

          // If the settings are unchanged, there is nothing to restore.

          if ( BrowserProxySettings.equivilentSettings( active_settings, _original_settings ) )
            return;
          }
        }
      
      catch ( Exception ex )
        {
        Debug.log.out( "BrowserLaunchSynchronizer$BrowserLauncher - unable to reload browser proxy settings", ex );
        return;
        }

      // The question is asked outside the class lock, so the user's reply does not hold up other
      // launches.
      boolean restore = DialogUtils.syncExecQuestion(
        null,
        TextFactory.getText( "BrowserLaunchSynchronizer.settings_changed_title" ),
        TextFactory.getText( "BrowserLaunchSynchronizer.settings_changed_message" ) );

      if ( !restore )
        return;

      try
        {
        synchronized ( BrowserLaunchSynchronizer.class )
          {
          restoreSettings();
          }
        }
      
      catch ( Exception ex )
        {
        // A failed restore is shown to the user, not only logged.
        MessageDialogUpdate.openErrorInActiveWindow( null, null,
                                     new Status( IStatus.ERROR,
                                                  "com.dalvinia.wpicore",
                                                  0,
                                                  TextFactory.getText( "BrowserLaunchSynchronizer.settings_restoration_failed" ),
                                                  ex ) );
        }
      }
    
    
    @Override
    protected boolean clearBrowserCache()
      {
      return ( _browser.getClearCache() );
      }


    /**
     * Prepare the proxy settings and cache, then clear cookies, if appropriate.
     * 
     * @throws Exception
     */
    protected void prepareForLaunch() throws Exception
      {
      // Cookies are cleared only after the proxy switch and cache clearing have succeeded.
      super.prepareForLaunch();
      if ( _browser.getClearCookies() )
        _browser.clearCookies();
      }


    /**
     * Launch the Browser and block either until it terminates (or recording
     * ends), or until its first connection or a timeout, depending on the
     * system properties.
     * 
     * @throws Exception if the Browser cannot be launched for any reason,
     *  or if the Browser could not properly configure itself for the
     *  active proxy settings.
     */
    protected void pushBrowser() throws Exception
      {
      // If the browser can do it, continue to proxify the process as long
      // as recording occurs.

      boolean keepProxified = SystemProperties.getInstance().keepBrowserProxifiedUntilTerminated();
      
      System.out.println( "DEBUG BrowserLaunchSynchronizer: Browser=" + _browser.getName() +
                          ", keepBrowserProxifiedUntilTerminated()=" + keepProxified );

      // In this mode the wait happens inside pushBrowser, before super's finally restores the
      // settings. The browser therefore stays proxified for its whole life, and the proxifier lock
      // is held until it ends.
      if ( keepProxified )
        {
        System.out.println( "DEBUG BrowserLaunchSynchronizer: Using 'wait until termination' proxy management for " + _browser.getName() );
        launchBrowser();

        try
          {
          if ( _browser.getContinueRecordingAfterProcessExit() )
            _recorder.waitUntilEndOfRecording();

          else if ( _proc != null )
            waitForBrowserTermination();
          }

        catch ( InterruptedException ie )
          {
          browserForcefullyTerminated();
          }

        // Clearing _proc also makes BrowserLauncher.proxifyBrowser skip its second wait.
        _proc = null;  // To ensure no buggy code tricks us into working after the browser exits and before we clean up

        _browser_listener.browserWindowClosed( _browser );
        }

      // Otherwise, launch the browser and restore settings when a connection is first
      // opened to the Server.

      else
        {
        System.out.println( "DEBUG BrowserLaunchSynchronizer: Using 'wait for first connection' proxy management for " + _browser.getName() );

        final ConnectionListener notifier =
          new ConnectionListener()
            {
            public void connectionInitiated( ChannelConnectionHandler connection )
              {
              }
            public void connectionClosed( ChannelConnectionHandler connection, com.webperfcenter.util.Error e )
              {
              }
            public synchronized void connectionOpened( ChannelConnectionHandler connection )
              {
              System.out.println( "DEBUG BrowserLaunchSynchronizer: First connection opened for " + _browser.getName() +
                                  ", will restore proxy settings" );
              notifyAll();
              }
            };

        // The listener is registered before launch so that an early first connection is not
        // missed.
        _recorder.addConnectionListener( notifier );

        try
          {
          // The monitor is taken before launchBrowser. If the browser connects during launch,
          // connectionOpened blocks until wait releases the monitor, so its notifyAll cannot come
          // before the wait.
          synchronized( notifier )
            {
            launchBrowser();
            // There is no loop. A timeout or a spurious wakeup simply continues, and settings are
            // restored without any connection. An interrupt propagates out, and the listener is
            // still removed.
            notifier.wait( MAX_LAUNCH_WAIT_MS );  // This thread gets released as soon as browser makes connection
            }
          }

        finally
          {
          System.out.println( "DEBUG BrowserLaunchSynchronizer: Removing connection listener for " + _browser.getName() +
          		" - proxy restoration will occur" );
          _recorder.removeConnectionListener( notifier );
          }
        }
      }


    protected void launchBrowser() throws IOException
      {
    	System.out.println( "DEBUG BrowserLaunchSynchronizer.launchBrowser: About to launch " + _browser.getName() + 
    	    " with URL: " + _url );
    	// displayURL may return null. proxifyBrowser then treats the process as unmanaged.
    	_proc = _browser.displayURL( _url, _launch_context );
    	System.out.println( "DEBUG BrowserLaunchSynchronizer.launchBrowser: " + _browser.getName() + " process created successfully" );
      // The open event is sent only if displayURL returned without throwing.
      _browser_listener.browserWindowOpened( _browser );      
      }


    protected Process _proc = null;
    private Recorder _recorder = null;
    }


  /**
   * Configures an SWT Browser widget to use the proxy, and notifies a listener
   * once the widget has loaded the embedded browser initialization page, or
   * that this failed within the launch timeout.
   */
  static class WidgetProxifier
    extends BrowserProxifier
    {
    /**
     * Create a new WidgetProxifier instance to configure the specified Browser
     * widget, and notify the specified listener of the outcome.
     * 
     * @param b the Browser instance being proxified
     * @param url the URL the widget should load
     * @param bps the BrowserProxySettings to apply
     * @param w the org.eclipse.swt.browser.Browser widget needing to be proxified
     * @param listener the BrowserLaunchListener to which notification of
     *  the outcome of operations should be issued.
     */
    WidgetProxifier( Browser b, String url, BrowserProxySettings bps, org.eclipse.swt.browser.Browser w, BrowserLaunchListener listener )
      {
      super( b, url, bps, BrowserLaunchContext.EMBEDDED_CONTROL );
      if ( w == null | listener == null )
        throw ( new NullPointerException() );

      _widget = w;
      _listener = listener;
      }


    @Override
    protected void pushBrowser() throws Exception
      {
      final WidgetMonitor notifier = new WidgetMonitor();

      // This is the same lost-notify guard as in BrowserLauncher. checkSuccess synchronizes on
      // this monitor, so its notifyAll waits until the wait has begun.
      synchronized ( notifier )
        {
        AsyncUpdater.asyncIfNotDisposed( _widget,
                                         new Runnable()
                                         {
                                         public void run()
                                           {
                                           _widget.addLocationListener( notifier );
                                           _widget.addProgressListener( notifier );
                                           _widget.setUrl( _url );
                                           }
                                         } );

        if ( BrowserLaunchSynchronizer._debug_progress )
          Debug.log.out( "BrowserLaunchSynchronizer$WidgetProxifier.pushBrowser() - waiting for browser to go to diagnostic page: " + SystemProperties.getInstance().getEmbeddedBrowserInitPageURL() );

        boolean browser_connection_handler_debug = BrowserConnectionHandler._debug_progress;
        // The handler's debug output is turned on only for this wait. The finally block restores
        // it, even if the wait is interrupted.
        BrowserConnectionHandler._debug_progress |= BrowserLaunchSynchronizer._debug_progress;

        try
          {
          notifier.wait( MAX_LAUNCH_WAIT_MS );
          }

        finally
          {
          BrowserConnectionHandler._debug_progress = browser_connection_handler_debug;
          }
        
        // On success, checkSuccess has already called browserLaunchComplete. On timeout, _success
        // is still false. An interrupt skips both notifications.
        if ( !_success )
          {
          Debug.log.out( "BrowserLaunchSynchronizer$WidgetProxifier.pushBrowser() - embedded browser configuration failed." );
          AsyncUpdater.asyncIfNotDisposed( _widget,
                                           new Runnable()
                                           {
                                           public void run()
                                             {
                                             _widget.removeLocationListener( notifier );
                                             _widget.removeProgressListener( notifier );
                                             }
                                           } );
          _listener.browserLaunchFailed();
          }
        }
      }


    class WidgetMonitor
      implements LocationListener, ProgressListener
      {
      private synchronized boolean checkSuccess( String url )
        {
        // Any URL containing the init page name counts as success.
        boolean success = url.contains( SystemProperties.getInstance().getEmbeddedBrowserInitPageName() );

        if ( success )
          {
          // The listeners are removed so that later navigation in the widget cannot report success
          // again.
          _widget.removeLocationListener( this );
          _widget.removeProgressListener( this );
          _listener.browserLaunchComplete();
          _success = true;
          notifyAll();
          }
        return ( success );
        }


      public void changed( LocationEvent evt )
        {
        if ( BrowserLaunchSynchronizer._debug_progress )
          Debug.log.out( "BrowserLaunchSynchronizer$WidgetProxifier.changed(LE) - location changed to " + evt.location );
        if ( checkSuccess( evt.location ) )
          {
          if ( BrowserLaunchSynchronizer._debug_progress )
            Debug.log.out( "BrowserLaunchSynchronizer$WidgetProxifier.changed(LE) - embedded browser configuration successful." );
          }
        else
          Debug.log.out( "BrowserLaunchSynchronizer$WidgetProxifier.changed(LE) - ignoring navigation to " + evt.location );
        }


      public void changing( LocationEvent evt )
        {
        if ( BrowserLaunchSynchronizer._debug_progress )
          Debug.log.out( "BrowserLaunchSynchronizer$WidgetProxifier.changing(LE) - location changing to " + evt.location );

        // Every navigation except to the init page is cancelled by setting doit to false.
        if ( ( evt.location.contains( SystemProperties.getInstance().getEmbeddedBrowserInitPageName() ) ) )
          {
          evt.doit = true;
          
          if ( BrowserLaunchSynchronizer._debug_progress )
            Debug.log.out( "BrowserLaunchSynchronizer$WidgetProxifier.changing(LE) - approved navigation to " + evt.location );
          }
        else
          {
          evt.doit = false;
          
          Debug.log.out( "BrowserLaunchSynchronizer$WidgetProxifier.changing(LE) - received unexpected navigation to " + evt.location );
          }
        }


      public void changed( ProgressEvent evt )
        {
        if ( BrowserLaunchSynchronizer._debug_progress )
          Debug.log.out( "BrowserLaunchSynchronizer$WidgetProxifier.changed(PE) progress is " + evt.current + " of " + evt.total + " for URL " + ((org.eclipse.swt.browser.Browser)evt.widget).getUrl() );
        }


      public void completed( ProgressEvent evt )
        {
        // A ProgressEvent carries no location, so the widget's current URL is checked instead.
        if ( checkSuccess( ((org.eclipse.swt.browser.Browser)evt.widget).getUrl() ) )
          {
          if ( BrowserLaunchSynchronizer._debug_progress )
          Debug.log.out( "BrowserLaunchSynchronizer$WidgetProxifier.completed(PE) - embedded browser configuration successful." );
          }

        else
          Debug.log.out( "BrowserLaunchSynchronizer$WidgetProxifier.completed(PE) for unrecognized URL " + ((org.eclipse.swt.browser.Browser)evt.widget).getUrl() );
        }
      }


    @Override
    protected boolean clearBrowserCache()
      {
      return ( SystemProperties.getInstance().willContentViewerClearCache() );
      }
    
    
    @Override
    protected int checkAndRefresh( int flags )
      {
      flags = super.checkAndRefresh( flags );
      // Only the flags returned by super are cleared. The base returns 0, and REFRESH_FLAGS & ~0
      // leaves every bit set.
      REFRESH_FLAGS &= ~flags;

      return ( flags );
      }


    @Override
    protected void restoreSettings()
      throws Exception
      {
      super.restoreSettings();
      }


    /**
     * The Browser widget to proxify.
     */
    final org.eclipse.swt.browser.Browser _widget;

    /**
     * The listener notified of the outcome of the widget configuration.
     */
    BrowserLaunchListener _listener;

    /**
     * If true, the widget used the URL specified in SystemProperties.getEmbeddedBrowserInitPageURL()
     */
    boolean _success = false;
    }
  }
