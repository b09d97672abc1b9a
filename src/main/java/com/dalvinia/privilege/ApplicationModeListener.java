/*
 * Callback from ApplicationMode.notifyNewMode with the mode the licences now give.
 */
package com.dalvinia.privilege;

/**
 * Told when the application mode may have changed.
 */
public interface ApplicationModeListener
{
    void modeChanged(ApplicationMode.Mode mode);
}
