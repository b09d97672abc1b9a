package com.dalvinia.plugin.wpicore;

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
   LOADTESTING
}
