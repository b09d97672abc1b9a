/*
 * Callback for StateChangeEvent.
 */
package com.webperfcenter.util;

/**
 * Told when the state of the event's source changes.
 */
public interface StateChangeListener
{
    void stateChanged(StateChangeEvent event);
}
