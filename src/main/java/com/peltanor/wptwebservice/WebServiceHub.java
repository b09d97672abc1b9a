/*
 * Records through one static flag that start was called, and logs the three requested services;
 * isStarted reads the flag. Both methods synchronize on the class, so another thread sees the flag
 * once start has returned.
 */
package com.peltanor.wptwebservice;

import com.webperfcenter.util.Debug;

/**
 * The local web-service hub other tools reach this program through. This build offers no web
 * services, so starting it only records what was asked.
 */
public class WebServiceHub
{
    private static boolean _started;

    public static synchronized void start(boolean repository_service, boolean replay_service, boolean load_test_service)
    {
        _started = true;
        Debug.log.out("WebServiceHub.start - repository:" + repository_service + " replay:" + replay_service + " loadtest:" + load_test_service);
    }

    public static synchronized boolean isStarted()
    {
        return _started;
    }
}
