/*
 * One callback that receives the component whose busy state changed and the new state.
 */
package com.dalvinia.util;

/**
 * Told when a component starts or stops a lengthy piece of work.
 */
public interface BusyListener
{
    void busyStatusChanged(Object source, boolean status);
}
