/*
 * Tracks one application-wide state for recording, replay and load-test activity and notifies
 * listeners when it changes. The single instance, created when the class loads, subscribes to the
 * HTTP recorder, the browser recorder, the replayer, the load-test controller and the Eclipse job
 * manager. Each callback maps its event to a state and calls setState or compareAndSetState. Both
 * methods swap an AtomicReference so concurrent callbacks do not lose updates, then notify through
 * a dispatcher proxy that forwards to the registered AppStateListeners.
 */
package com.dalvinia.plugin.wpicore;

import com.webperfcenter.net.WebPage;
import com.webperfcenter.process.ProcessEvent;
import com.webperfcenter.process.iProcessListener;
import com.webperfcenter.trainer.controller.LoadtestController;
import com.webperfcenter.trainer.recorder.Recorder;
import com.webperfcenter.trainer.recorder.iHTTPRecorderListener;
import com.webperfcenter.util.Debug;
import com.webperfcenter.util.DebugProperties;
import com.dalvinia.analyzer.replay.Replayer;
import com.dalvinia.analyzer.replay.ReplayerListener;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.plugin.wpicore.playback.PrepareLoadEnginesJob;
import com.dalvinia.realbrowsers.recording.RealBrowserRecorder;
import com.dalvinia.realbrowsers.recording.RealBrowserRecorderListener;
import com.dalvinia.swt.async.AsyncProxy;
import com.dalvinia.util.ConcurrentMethodDispatcher;
import com.dalvinia.util.ListenerManager;
import com.dalvinia.util.MethodDispatcher;

import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.IJobChangeListener;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.swt.widgets.Widget;

/**
 * State machine which tracks which asynchronous operation is active in this JVM.
 * 
 */
public class AppStateMonitor
{
   public static AppStateMonitor getInstance()
   {
      return INSTANCE;
   }


   /**
    * Private, so INSTANCE is the only instance. _recorder_listener is already set by its field
    * initializer before this body runs, while the other listeners are created here just before
    * being registered.
    */
   private AppStateMonitor()
   {
      Recorder.getInstance().addRecorderListener(_recorder_listener);

      _browser_recorder_listener = new BrowserRecorderListener();
      RealBrowserRecorder.getInstance().addListener(_browser_recorder_listener);

      _replayer_listener = new ReplayStateListener();
      Replayer.getInstance().addReplayerListener(_replayer_listener);

      _loadtest_listener = new LoadtestControllerListener();
      LoadtestController.getInstance().addListener(_loadtest_listener);

      _job_listener = new LoadTestPrepJobListener();
      Job.getJobManager().addJobChangeListener(_job_listener);
   }


   public void dispose()
   {
      Recorder recorder = Recorder.getInstance();
      if(recorder != null)
         recorder.removeRecorderListener(_recorder_listener);
      Replayer replayer = Replayer.getInstance();
      if(replayer != null)
         replayer.removeReplayerListener(_replayer_listener);
      if(_loadtest_listener != null)
         LoadtestController.getInstance().removeListener(_loadtest_listener);
      Job.getJobManager().removeJobChangeListener(_job_listener);
   }


   /**
    * Retries until the swap succeeds against the value just read. It returns without notifying
    * when the state already equals the target, so two consecutive started callbacks fire a single
    * notification.
    */
   void setState(AppState state)
   {
      AppState oldstate;
      do
      {
         oldstate = _state.get();
         if(state.equals(oldstate))
            return;
      } while(!_state.compareAndSet(oldstate, state));

      if(_debug_state)
         Debug.log.out("AppStateMonitor.setState() - " + _state);
      _listener.applicationStateChanged(state);
   }


   /**
    * Changes state only while the current value is still the expected one, and returns false at
    * once if both arguments are equal. Example: a prep job is scheduled (LOADTEST_INITIALIZING),
    * then the controller reports type 0 (LOADTESTING). When the job finishes, this call fails and
    * the state stays LOADTESTING instead of dropping to IDLE.
    */
   boolean compareAndSetState(AppState expected, AppState newstate)
   {
      if(expected.equals(newstate))
         return false;
      boolean changed = _state.compareAndSet(expected, newstate);
      if(changed)
      {
         if(_debug_state)
            Debug.log.out("AppStateMonitor.setState() - " + _state);
         _listener.applicationStateChanged(newstate);
      }
      return changed;
   }


   public AppState getState()
   {
      return _state.get();
   }


   public void addAppStateListener(AppStateListener listener)
   {
      _listener_manager.addTarget(listener);
   }


   /**
    * Registration goes through AsyncProxy, with the dispatcher cast to ListenerManager and the
    * given widget, instead of adding the listener to the dispatcher directly.
    */
   public void addAsyncAppStateListener(AppStateListener listener, Widget disposer)
   {
      AsyncProxy.registerAsyncListenerUntilDisposed(listener, (ListenerManager) _listener_manager,
         disposer, AppStateListener.class);
   }


   public void removeAppStateListener(AppStateListener listener)
   {
      _listener_manager.removeTarget(listener);
   }

   private class RecorderListener implements iHTTPRecorderListener
   {
      RecorderListener()
      {
      }


      public void finishedCommand(HttpTransaction command)
      {
      }


      public void finishedWebPage(WebPage page)
      {
      }


      public void started()
      {
         setState(AppState.RECORDING);
      }


      public void stopped()
      {
         setState(AppState.IDLE);
      }
   }

   private class BrowserRecorderListener implements RealBrowserRecorderListener
   {
      BrowserRecorderListener()
      {
      }


      public void started()
      {
         setState(AppState.RECORDING);
      }


      public void stopped()
      {
         setState(AppState.IDLE);
      }
   }

   private class ReplayStateListener implements ReplayerListener
   {
      ReplayStateListener()
      {
      }


      public void aboutToStartReplay()
      {
      }


      public void pageCompleted(Object id)
      {
      }


      public void replayStarted()
      {
         setState(AppState.REPLAYING);
      }


      public void replayPaused()
      {
         setState(AppState.REPLAYING_PAUSED);
      }


      public void replayStopped()
      {
         setState(AppState.IDLE);
      }


      /**
       * Thinking toggles between REPLAYING_THINKING and REPLAYING, so the end of a think period
       * returns to the running replay state rather than IDLE.
       */
      public void isThinking(boolean thinking)
      {
         if(thinking)
            setState(AppState.REPLAYING_THINKING);
         else
            setState(AppState.REPLAYING);
      }
   }

   private class LoadtestControllerListener implements iProcessListener
   {
      LoadtestControllerListener()
      {
      }


      /**
       * Event type 2 at 100 percent finished sets IDLE. Types 0 and 1, and type 2 below 100
       * percent, set LOADTESTING. Any other type leaves the state unchanged.
       */
      public void update(ProcessEvent event)
      {
         if(event.getType() == 2 &&
            event.getPercentFinished() == 100)
            setState(AppState.IDLE);
         else
         if(event.getType() == 1 ||
            event.getType() == 0 ||
            event.getType() == 2)
            setState(AppState.LOADTESTING);
      }
   }

   private class LoadTestPrepJobListener extends JobChangeAdapter
   {
      LoadTestPrepJobListener()
      {
      }


      /**
       * Only PrepareLoadEnginesJob events count; every other job reported by the job manager is
       * ignored.
       */
      public void scheduled(IJobChangeEvent event)
      {
         if(event.getJob() instanceof PrepareLoadEnginesJob)
            setState(AppState.LOADTEST_INITIALIZING);
      }


      public void done(IJobChangeEvent event)
      {
         // Conditional, so a finishing prep job resets only the state it set itself and leaves any
         // later state in place.
         if(event.getJob() instanceof PrepareLoadEnginesJob)
            compareAndSetState(AppState.LOADTEST_INITIALIZING, AppState.IDLE);
      }
   }


   private static final AppStateMonitor INSTANCE = new AppStateMonitor();

   private final MethodDispatcher _listener_manager =
      new ConcurrentMethodDispatcher(AppStateListener.class);
   /**
    * Proxy implementing AppStateListener; a call on it is dispatched to the targets added to
    * _listener_manager.
    */
   protected final AppStateListener _listener =
      (AppStateListener) MethodDispatcher.getImplementation(_listener_manager);

   /**
    * Starts at IDLE before any source has reported an event.
    */
   private final AtomicReference<AppState> _state =
      new AtomicReference<AppState>(AppState.IDLE);

   private final RecorderListener _recorder_listener = new RecorderListener();
   private final RealBrowserRecorderListener _browser_recorder_listener;
   private final ReplayStateListener _replayer_listener;
   private final LoadtestControllerListener _loadtest_listener;
   private final IJobChangeListener _job_listener;

   /**
    * Read once at class load from the debug property; when true, each successful state change is
    * logged.
    */
   public static boolean _debug_state = DebugProperties.getDebugState("AppStateMonitor.state");
}
