/*
 * Callback through which the state monitor reports each new program state to its listeners.
 */
package com.dalvinia.plugin.wpicore;

/**
 * Told by {@link AppStateMonitor} of each change of the program's state.
 */
public interface AppStateListener
{
   public void applicationStateChanged(AppState state);
}
