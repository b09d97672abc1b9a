/*
 * Two callbacks, one fired when recording begins and one when it ends.
 */
package com.dalvinia.realbrowsers.recording;

/** Told when the real browser recorder starts and stops. */
public interface RealBrowserRecorderListener
{
    void started();

    void stopped();
}
