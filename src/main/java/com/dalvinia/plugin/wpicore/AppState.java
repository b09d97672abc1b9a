/*
 * Lists the asynchronous operations the program can be busy with. It maps each one to the
 * singleton object carrying it out, or to none when idle.
 */
package com.dalvinia.plugin.wpicore;

import com.webperfcenter.trainer.controller.LoadtestController;
import com.webperfcenter.trainer.recorder.Recorder;
import com.dalvinia.analyzer.replay.Replayer;

/**
 * The asynchronous operation the program is busy with, as tracked by {@link AppStateMonitor}.
 */
public enum AppState
{
   IDLE,
   RECORDING,
   REPLAYING,
   REPLAYING_PAUSED,
   REPLAYING_THINKING,
   LOADTEST_INITIALIZING,
   LOADTESTING;

   /** The recorder, replayer or load test controller busy in this state; null when idle. */
   public Object getProcess()
   {
      switch(this)
      {
         case IDLE:
            return null;
         case RECORDING:
            return Recorder.getInstance();
         case LOADTEST_INITIALIZING:
         case LOADTESTING:
            return LoadtestController.getInstance();
         // REPLAYING, REPLAYING_PAUSED and REPLAYING_THINKING all fall through to here, as does
         // any constant without a case of its own.
         default:
            return Replayer.getInstance();
      }
   }
}
